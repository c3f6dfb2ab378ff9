package com.tibco.terr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//
// Class to handle the server socket used for communication
// to/from a managed TERR instance.
//
public class LocalParallelSocketHandler
{
	public static final String SERVER_SOCKET_PORT_VARIABLE = "server_socket_port";
	
	private LocalParallelMessageHandler messageHandler;
	
	//
	// Use the TERR_PARALLEL_VERBOSE Java system property to turn on verbose 
	// diagnostics.
	//
	public static boolean getVerbose()
	{
		// Any value, even an empty one, turns verbose on.
		if (System.getProperty("TERR_PARALLEL_VERBOSE") != null)
			return true;
		else
			return false;
	}
	
	private final Lock signalAcceptLock = new ReentrantLock();
	private final Condition signalAcceptCond = signalAcceptLock.newCondition();
	private boolean  signalAcceptFlag;
	private Throwable acceptFailure;
	
	private ServerSocketChannel serverSocketChannel;
	private SocketChannel socketChannelRead;
	private SocketChannel socketChannelWrite;
	
	private int port;	
	
	public LocalParallelSocketHandler(LocalParallelMessageHandler messageHandler)
	{
		init(messageHandler);
		try
		{
			serverSocketChannel = createServerSocket();
			// The port is read after bind, so it is the port actually assigned. The client
			// constructor needs this value.
			this.port = getEphemeralPort();
		}
		catch (IOException e)
		{
            throw new IllegalStateException("Unable to initialize the engine listener socket", e);
		}
	}
	
	//
    // Opens a server socket bound to an ephemeral port on localhost.
    // 
    protected ServerSocketChannel createServerSocket() throws IOException
    {
        ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
        // Port 0 lets the OS pick a free ephemeral port. Binding to localhost means only local
        // clients can connect.
        serverSocketChannel.socket().bind(new InetSocketAddress("localhost", 0));
        return serverSocketChannel;
    }
       
    //
    // We open two socket channels - one for reads and one for writes.
    //
    protected class AcceptConnection implements Runnable
    {
        public void run()
        {
            try
            {
    			// The read channel must be accepted first because the client opens its write
    			// channel first. Connections are accepted in arrival order, so the client's write
    			// side pairs with this read side. Changing the order on only one side would pair
    			// read with read.
    			socketChannelRead = serverSocketChannel.accept();
				socketChannelWrite = serverSocketChannel.accept();

                onOpenStreams();
                
                //
                // Pause briefly after opening the streams before signalling
                // that the connection has been accepted.
                // 
                
                try
                {
                	Thread.sleep(100);
                }
                catch (InterruptedException e)
                {                	
                }
                                
                signalAcceptLock.lock();
                try
                {
                    signalAcceptFlag = true;
                    signalAcceptCond.signal();
                }
                finally
                {
                    signalAcceptLock.unlock();
                }
            }
            catch (Throwable e)
            {
            	// The waiting caller is woken with the failure. When verbose is set, the exception is
            	// also thrown on the accept thread.
            	signalAcceptLock.lock();
            	try
            	{
            		acceptFailure = e;
            		signalAcceptCond.signal();
            	}
            	finally
            	{
            		signalAcceptLock.unlock();
            	}
            	if (getVerbose())
            		throw new IllegalStateException("Unable to accept an incoming connection", e);           	
            }
        }
    }
    
    public void startAcceptingConnection()
    {
        AcceptConnection acceptConnection = new AcceptConnection();
        String threadName = Thread.currentThread().getName() + 
        		            "-" + "startAcceptingConnection";
        // accept() blocks until both connections arrive, so it runs on its own thread. Callers
        // then block in waitForConnectionAcceptance.
        new Thread(acceptConnection, threadName).start();
    }
    
    public void waitForConnectionAcceptance() throws IllegalStateException
    {
        String failureMessage = null;
        signalAcceptLock.lock();
        try
        {
        	// Waiting in one-second slices lets a shutdown flag set by another thread end the wait
        	// within about a second. The loop also absorbs spurious wakeups.
        	while (!signalAcceptFlag && !m_isShuttingDown && acceptFailure == null)
                signalAcceptCond.await(1000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
        }
        finally
        {
            // Any exit without the flag set ends in this exception, including a failed accept,
            // shutdown and interrupt.
            if (false == signalAcceptFlag)
            {
                failureMessage = (acceptFailure != null) ? "Unable to accept an incoming connection" : "Timed out while waiting for connection";
            }
            // The flag is cleared so that a later wait needs a new signal.
            signalAcceptFlag = false;
            signalAcceptLock.unlock();
        }
        
        if (failureMessage != null)
        {
            throw new IllegalStateException(failureMessage, acceptFailure);
        }
    }
    
    //
    // Server code to get the port used by the server socket.
    // 
    public int getEphemeralPort()
    {
    	return serverSocketChannel.socket().getLocalPort();
    }
        
    //
    // Client code to connect.
    //
	public LocalParallelSocketHandler(LocalParallelMessageHandler messageHandler, int port)
	{
		init(messageHandler);
		this.port = port;
		connect();
	}
	
	protected void init(LocalParallelMessageHandler messageHandler)
	{		
		this.messageHandler = messageHandler;
		// Both constructors register this handler before any streams are opened.
		this.messageHandler.setCommunicationProtocolHandler(this);
	}
	
	protected void connect()
	{
		try
		{
			// The order must mirror the server, which accepts its read channel first. This write
			// channel is therefore the server's read channel.
			socketChannelWrite = SocketChannel.open(new InetSocketAddress("localhost", getConnectPort()));
			socketChannelRead = SocketChannel.open(new InetSocketAddress("localhost", getConnectPort()));			
			onOpenStreams();
		}
		catch (IOException e)
		{
			// Closes a channel that opened before the failure.
			shutdown();
			throw new IllegalStateException("Failed to initiate connections to server on port " + getConnectPort(), e);
		}
	}
	
    private int getConnectPort()
    {    
    	return port;
    }
    
    private void onOpenStreams() throws IOException
    {
        BufferedInputStream inputStream = new BufferedInputStream(socketChannelRead.socket().getInputStream());
        BufferedOutputStream outputStream = new BufferedOutputStream(socketChannelWrite.socket().getOutputStream());
        messageHandler.onOpenStreams(inputStream, outputStream);
    }
    
    //
    // Set once shutdown begins; stops waiting for connection acceptance.
    // 
    private volatile boolean m_isShuttingDown = false;
	public void shutdown()
	{
		// The flag is set before closing so that a pending wait stops. Closing the server channel
		// also makes a blocked accept() throw.
		m_isShuttingDown = true;
		try
		{
			if (serverSocketChannel != null)
			{
				try
				{
					serverSocketChannel.close();
				}
				catch (IOException e)
				{
					// Ignore closing failure
				}
			}

			if (socketChannelRead != null)
			{
				try
				{
					socketChannelRead.close();
				}
				catch (IOException e)
				{
					// Ignore closing failure
				}
			}
			
			if (socketChannelWrite != null)
			{
				try
				{
					socketChannelWrite.close();
				}
				catch (IOException e)
				{
					// Ignore closing failure
				}
			}
		}
		catch (Throwable e)
		{
			throw new IllegalStateException("Unable to shutdown sockets", e);
		}
	}
	

	public void setSocketTimeout(int miliseconds) throws SocketException
	{
		//
		// When we set the read timeout we only set the read socket
		//
		socketChannelRead.socket().setSoTimeout(miliseconds);
	}
}
