// Stand-in for the outside error class of the same name: an unchecked failure (only caught here).
package shared.core.util.errors;

public class UncheckedFailure extends RuntimeException {
	public UncheckedFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
