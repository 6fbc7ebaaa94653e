// Stand-in for outside code that can't be had here: the wire runtime's default handler for
// unknown fields, which drops them. Written from its callers in mixedit.changes.
package a.a.a.a.a.a;

public class a_2 implements b {

	private static final a_2 INSTANCE = new a_2();

	public static b a() {
		return INSTANCE;
	}

	@Override
	public void a(int field, Object value) {
	}
}
