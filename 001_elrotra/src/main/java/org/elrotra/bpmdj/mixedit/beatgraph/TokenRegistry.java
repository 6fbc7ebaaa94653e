package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.store.Database;
import org.elrotra.base.store.Table;
import org.elrotra.bpmdj.mixedit.items.TokenItem;

public class TokenRegistry extends Table
{
    
    public static TokenComparator tokenComparator;

    public TokenRegistry(Database database){
        super(database, TokenItem::new);
        // Constructing this registers it as the global token table; a second instance would
        // replace the first.
        TokenTables.tokens = this;
    }

    @Override
    public void onLoaded()
    {
        // The index is available only after loading; tokenComparator stays null until then.
        tokenComparator  = (TokenComparator) this.addIndex(TokenComparator::new, this, 100);
    }    
}
