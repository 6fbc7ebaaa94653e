package org.elrotra.bpmdj.mixedit.application;

/**
 * The program's hooks, made by AppState at start-up (AppContext.hooks); no code calls into them
 * yet.
 */
public class AppHooks {
}
