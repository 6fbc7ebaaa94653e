package org.elrotra.engine.tasks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

/**
 * Opens the listening socket and registers it for accepts on the engine's selector.
 */
class ListenerTask extends BaseTask
{
	final Server engine;
	ListenerTask(Server engine) {
		this.engine = engine;
	}
	
	@Override
    public void execute()
    {
    	try
    	{
            // A port of 0 disables listening, so nothing is opened.
            int port = Server.portSetting.value;
            if (port == 0)
                return;

            ServerSocketChannel serverSocketChannel;
            serverSocketChannel = ServerSocketChannel.open();

    		InetSocketAddress isa = new InetSocketAddress(port);
    		ServerSocket socket = serverSocketChannel.socket();
    		socket.bind(isa);
			socket.setReuseAddress(true);
			
    		// Non-blocking mode is required before a channel can be registered with a selector.
    		serverSocketChannel.configureBlocking(false);
    		serverSocketChannel.register(engine.selector, SelectionKey.OP_ACCEPT);
    	}
    	catch(IOException ex)
    	{
    		ex.printStackTrace();
    		// Failure to bind is fatal: the process exits with -1.
    		System.exit(-1);
    	}
    }
}
