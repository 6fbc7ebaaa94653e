/*
 * Records the outcome of syncing one song name: the chosen action, the file status and version,
 * the song and any rescue copy. It turns these into a console message and decides whether to
 * report it.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.strings.S;

public class SyncAction {

	/**
	 * These file status codes share values with the action codes below, so a number has meaning
	 * only together with its field.
	 */
	public static final int OK = 0, DOESNT_EXIST = 1, CANNOT_READ = 2, DELETED = 3,
			WRITTEN_BY_MORE_RECENT = 4;
	public static final int NOTHING = 0;
	public static final int SAVE = 1;
	public static final int LOAD = 2;
	public static final int IGNORE = 3;
	public static final int FORGET = 4;
	public static final int LOAD_NEW = 5;
	public static final int HARD_COLLISION = 6;
	public static final int SOFT_COLLISION = 7;
	String name;
	public Song mix;
	int action;
	int status;
	public int version;
	Song otherMix;

	/**
	 * OK and unknown statuses add no text; the too-new message includes the file version.
	 */
	private String toError() {
		switch (status) {
		case DOESNT_EXIST:
			return S.mix_sync_file_doesnt_exist;
		case CANNOT_READ:
			return S.mix_sync_file_cannot_be_read;
		case DELETED:
			return S.mix_sync_file_marked_as_deleted;
		case WRITTEN_BY_MORE_RECENT:
			return String.format(S.mix_sync_file_too_new, version);
		case OK:
			return "";
		default:
			return "";
		}
	}

	@Override
	public String toString() {
		switch (action) {
		case NOTHING:
			return String.format(S.mix_sync_uptodate, name);
		case SAVE:
			return String.format(S.mix_sync_save, name);
		case LOAD:
			return String.format(S.mix_sync_load, name);
		case IGNORE:
			return String.format(S.mix_sync_ignore, name, toError());
		case FORGET:
			return String.format(S.mix_sync_forget, name, toError());
		case LOAD_NEW:
			return String.format(S.mix_sync_load_new,name);
		case HARD_COLLISION:
			// The collision messages read mix or otherMix, which must be set for those actions.
			return String.format(S.mix_sync_rescue,name,toError(),mix.getName());
		case SOFT_COLLISION:
			return String.format(S.mix_sync_rescue_and_load,name,otherMix.getName());
		default:
			return null;
		}
	}

	public boolean requiresAction() {
		return action == SAVE || action == IGNORE || action == FORGET
				|| action == SOFT_COLLISION || action == HARD_COLLISION;
	}

	/**
	 * Reports every action except NOTHING and an IGNORE of a file with DELETED status; an IGNORE
	 * with DOESNT_EXIST is still reported.
	 */
	boolean shouldReport() {
		return action != NOTHING
				&& (action != IGNORE || status != DELETED);

	}

}
