/*
 * Converts analysis results that store their thirty weights as entry objects into a plain int
 * array. When the database vector version is 0, updateOnce constructs an updater channel. Its
 * execute calls load(1000) on the selection and converts each selected result, between releasing
 * the shared lock and restarting timing. Once a run selects nothing, it sweeps the whole primary
 * index, registers the manager and sets the version to 1.
 */
package org.elrotra.bpmdj.mixedit.b.update;

import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.MixerBinding;
import org.elrotra.bpmdj.mixedit.application.MixerChannel;
import org.elrotra.bpmdj.mixedit.application.StatusIndicator;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.beatgraph.Weight;
import org.elrotra.lock.LockHelper;

/**
 * This updater reads the old fashioned vectors and converts them.
 *
 */
public class NnVectorUpdater extends MixerChannel{

	MixerBinding task = createSelection(AnalysisResult.manager);
	
	public NnVectorUpdater() {
		super("UpdateNnVectors");
	}
	
	public static void updateOnce(){
		LockHelper.releaseSharedLock();
		if (AppContext.database.getNnVectorVersion() == 0)
			new NnVectorUpdater();
		LockHelper.startTiming();
	}
	
	@Override
	public void execute(){
		LockHelper.releaseSharedLock();
		task.load(1000);
		
		// An empty selection ends the batch passes, so the full sweep runs instead.
		if (task.selectedItems.size() == 0){
			task.commit();
			flushAll();
		}else{
			for(AnalysisResult result: (TreeSet<AnalysisResult>)task.selectedItems){
				updateVectors(result);
			}
			task.commit();
		}
		
		LockHelper.startTiming();
	}
	
	
	/**
	 * Reads the first 30 entries as Weight values whenever any entries exist, then clears them;
	 * returns true only when it converted.
	 */
	private boolean updateVectors(AnalysisResult result){
		boolean changed = false;
		
		// handle old type finetuning
		if (result.getEntries().size() != 0){
			int[] old = new int[30];
			for(int i=0;i <30;i++)
				old[i] = ((Weight)result.getEntries().get(i)).value;
	
			result.getEntries().clear();
			result.setInts(old);
			changed = true;
		}
		return changed;
	}

	private boolean needsSave;
	
	private void flushAll(){
		for(AnalysisResult result: (Iterable<AnalysisResult>) (Iterable<?>) AnalysisResult.manager.getPrimaryIndex()){
			// The needsSave check makes markDirty run only for the first changed result.
			if (updateVectors(result) && !needsSave)
				markDirty();
		}
		// The busy flag is cleared only if the sweep changed at least one result.
		if (needsSave)
			StatusIndicator.instance.setBusy(false);
		register(AnalysisResult.manager);

		AppContext.database.setNnVectorVersion(1);
	}
	
	private void markDirty(){
		StatusIndicator.instance.setBusy(true);
		needsSave = true;
	}
}
