package org.elrotra.index;

class RemoveHandler extends BaseCodec {

	final TreeSyncer syncer;

	RemoveHandler(TreeSyncer tree) {
		super(tree);
		this.syncer = tree;
	}

	@Override
	protected void onStart(PackedIntArray prefix) {
		for (Object item : syncer.hasher.childrenOf(prefix)) {
			syncer.merge(item, null);
		}
	}

	@Override
	protected boolean onBlock(PackedIntArray prefix) {
		syncer.pendingRemove = true;
		return true;
	}
}
