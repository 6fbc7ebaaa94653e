package org.elrotra.index;

class PropagateHandler extends BaseCodec {
	final TreeSyncer syncer;

	PropagateHandler(TreeSyncer syncer) {
		super(syncer);
		this.syncer = syncer;
	}

	@Override
	protected boolean onBlock(PackedIntArray prefix) {
		syncer.emit(syncer.createNode(prefix));
		return false;
	}

}
