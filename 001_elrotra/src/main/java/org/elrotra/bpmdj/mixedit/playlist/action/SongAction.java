package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.state.PlaylistWrapper;
import org.elrotra.bpmdj.mixedit.state.SongHandle;
import org.elrotra.bpmdj.mixedit.analysis4.SongCollection;

/**
 * Base for actions on single songs; redo just runs apply again, so apply must give the same result
 * when repeated.
 */
public abstract class SongAction extends TemplateAction {

	SongAction(String label) {
		super(label);
	}

	/**
	 * An ID that can be used to properly track the current object
	 */
	protected int songId;

	/**
	 * Only a clip with a leading crossfade is touched; the track is refreshed either way.
	 */
	void appendEntryTo(EntryGroup entry, SongCollection musician) {
		Clip clip = reference.appendClip(entry);
		if (clip.previous != null) {
			// restore the current song state
			clip.matchTempo(clip.getPrevClip());
			clip.previous.restoreState(musician);
		}
		reference.refresh();
	}

	/**
	 * A non-null snapshot takes precedence. Otherwise only the leading crossfade is reset, and
	 * only if there is one.
	 */
	void appendEntry(EntryGroup entry, SongHandle information) {
		Clip clip = reference.appendClip(entry);
		if (information != null) {
			information.store(clip);
		} else if (clip.previous != null) {
			// restore the current song state
			clip.matchTempo(clip.getPrevClip());
			clip.previous.restoreState((SongCollection) null);
		}
		reference.refresh();
	}

	/**
	 * Same as appendEntry, but prepends the entry and works on its trailing crossfade.
	 */
	void prependEntry(EntryGroup entry, SongHandle information) {

		Clip clip = reference.prependClip(entry);
		if (information != null) {
			information.store(clip);
		} else if (clip.next != null) {
			// restore the current song state
			clip.matchTempo(clip.getNextClip());
			clip.next.restoreState((SongCollection) null);
		}
		reference.refresh();
	}

	/**
	 * Without a snapshot, c.next and c.previous are both used, so the inserted clip must have
	 * crossfades on both sides.
	 */
	Clip insertEntry(EntryGroup e, Crossfade sil, SongHandle st) {
		Clip c = reference.insertClip(e, sil);
		if (st != null) {
			st.store(c);
		} else {
			c.matchTempo(sil.rightSide);
			c.next.restoreState((SongCollection) null);
			c.previous.restoreState((SongCollection) null);
		}
		reference.refresh();
		return c;
	}

	/**
	 * May return null. With no state and no segment, only the track is refreshed.
	 */
	public Crossfade removeEntry(Clip clip, PlaylistWrapper state) {
		Crossfade segment = reference.removeClip(clip);
		if (state != null) {
			state.save(segment);
		} else if (segment != null) {
			segment.restoreState((SongCollection) null);
		}
		reference.refresh();
		return segment;
	}

	/**
	 * Returns the clip unchanged, without a refresh, when it already belongs to entry. Otherwise
	 * callers must use the returned clip.
	 */
	Clip moveSongTo(Clip clip, EntryGroup entry, SongHandle information) {
		if (clip.getSource() == entry) {
			// the entry group is left in tact
			return clip;
		}
		Clip sil = reference.replaceClipGroup(clip, entry);
		if (information != null) {
			information.store(sil);
		} else {
			sil.matchTempo(clip);
			if (sil.previous != null) {
				sil.previous.restoreState((SongCollection) null);
			}
			if (sil.next != null) {
				sil.next.restoreState((SongCollection) null);
			}
		}
		reference.refresh();
		return sil;
	}

	@Override
	public void redo() {
		this.execute();
	}

}
