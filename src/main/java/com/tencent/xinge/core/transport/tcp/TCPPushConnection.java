/*
 * Keeps one non-blocking TCP connection to the push server, driven by a selector loop that runs
 * forever on the handler thread the constructor posts it to. Other threads never touch the socket
 * directly: connect, write, close and enableWriting queue Runnables, then wake the selector, and
 * the loop runs them after handling ready keys. Connect, read and write readiness are passed to
 * onConnected, onRead and onWrite, which report to the PushConnectionIOCallback. Lost or failed
 * connections go through doClose, which sets how long the next select waits before run() dials
 * again, doubling that wait after each loss.
 */
package com.tencent.xinge.core.transport.tcp;

import android.os.Build;

import com.tencent.xinge.common.Constants;
import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.buffer.Buffer;
import com.tencent.xinge.common.net.MobileConnectHelper;
import com.tencent.xinge.core.msg.external.ExternalMsg;
import com.tencent.xinge.core.transport.PushConnection;
import com.tencent.xinge.core.transport.PushConnectionIOCallback;
import com.tencent.xinge.core.transport.PushConnectionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * TCPPush服务器连接的实现类，通过Socket实现
 */
public class TCPPushConnection extends PushConnection implements Runnable {
	/** 唯一实例 */
	private static TCPPushConnection instance = null;
	/** CallBack对象 */
	private PushConnectionIOCallback cb = null;
	/** socket channel instance */
	private SocketChannel socketChannel;
	
	/**
	 * Starting reconnect delay, 15 minutes in milliseconds (900000); doClose doubles it and a
	 * successful connect restores it.
	 */
	private static final int DEFAULT_RECONNECT_INTERVAL = 15 * 60 * 1000;
	private MobileConnectHelper mcm;
	/**
	 * Next delay handed to selectTimeout by doClose, as a long so doubling can pass
	 * Integer.MAX_VALUE before it is reset.
	 */
	private long reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
	/**
	 * Timeout for each select; when no key exists and a select lasts at least this long, run()
	 * calls doConnect.
	 */
	private long selectTimeout; 
	/** task queue */
	private List<Runnable> taskQueue = new LinkedList<Runnable>();
	/** Using try the selectionkey event. */
	private SelectionKey key;
	/** Using try the receiver Buffer. */
	private ByteBuffer recvBuffer = ByteBuffer.allocateDirect(65535);
	/**
	 * Holds bytes gathered across reads until whole messages can be taken from it; recvBuffer is
	 * only a staging area for each read.
	 */
	private Buffer cumulate = new Buffer(65535);

	private Selector selector;

	/**
	 * Private so that getInstance is the only way to build the connection.
	 */
	private TCPPushConnection(PushConnectionManager cb) throws IOException {
		super();
		// These properties are set before the selector and sockets are opened, so the IPv4
		// preference is in place for the later connect on API level FROYO and below.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO){
			System.setProperty("java.net.preferIPv4Stack", "true");  
			System.setProperty("java.net.preferIPv6Addresses", "false");
		}
		selector = Selector.open();
		this.cb = cb;
		this.applicationCtx = cb.getContext();
		mcm = new MobileConnectHelper(applicationCtx);
		selectTimeout = mcm.getHeartbeatInterval();
		if (Logger.isDebugEnable()) {
			Logger.w("selectTimeout:" + selectTimeout);
		}
		// 启动线程
		getHandler().post(this);
	}

	/**
	 * 获取该实例
	 * 
	 * @param cb
	 *            PushConnectionManager
	 * @return
	 */
	public static synchronized TCPPushConnection getInstance(
			PushConnectionManager cb) {
		// Synchronized lazy singleton: the argument is used only by the first successful call. If
		// the constructor throws, null is returned and the next call tries again.
		if (instance == null) {
			try {
				instance = new TCPPushConnection(cb);
			} catch (IOException e) {
				Logger.e(e);
			}
		}
		return instance;
	}

	/** 添加Runnable任务到任务队列，任务将尽快在IO线程中被执行 */
	private void addTask(Runnable r) {
		// The queue is shared between caller threads and the IO thread, so every add and remove
		// locks it.
		synchronized (taskQueue) {
			taskQueue.add(r);
		}
		// Without the wakeup, the task would wait until select timed out or some socket became
		// ready.
		wakeup();
	}

	@Override
	public void close() {
		// With no key there is no socket to close, so nothing is queued.
		if (this.key != null) {
			this.addTask(new Runnable(){
				@Override
				public void run() {
						TCPPushConnection.this.doClose();
				}});
		}
	}
	private void doClose() {
         try {
                if (Logger.isDebugEnable()) {
                        Logger.d("doClose");
                }
                // Socket cleanup and the onDisconnected callback happen only when a key exists.
                // The timeout below is set on every call.
                if (key != null) {
                        key.cancel();
                        socketChannel.close();
                        socketChannel = null;
                        recvBuffer.clear();
                        key = null;
                        if (cb != null) {
                        	cb.onDisconnected(this);
                        }
                }
         } catch (Exception e) {
                Logger.e(e);
         }
         // With a network, the wait before the next dial follows the doubling sequence 900000,
         // 1800000, … 1843200000 ms. After twelve doublings reconnectInterval reaches 3686400000,
         // which is not below Integer.MAX_VALUE, so it resets to 900000. With no network, select
         // waits Integer.MAX_VALUE ms.
         if (MobileConnectHelper.isNetworkAvailable(applicationCtx)) {
            selectTimeout = reconnectInterval;
            // double the reconnect interval on each failure
            reconnectInterval = reconnectInterval << 1;
            if (reconnectInterval >= Integer.MAX_VALUE) {
                    reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
            }
         } else {
                selectTimeout = Integer.MAX_VALUE;
         }
	}

	/**
	 * Wakeup the selecting thread even if no handles are ready so that it
	 * executes any tasks and timers that are pending in the IO thread.
	 */
	private void wakeup() {
		selector.wakeup();
	}

	/**
	 * IO线程连接结果处理函数
	 */
	private void onConnected(SelectionKey selectionKey) throws IOException {
		if (selectionKey == null) {
			return;
		}

		SocketChannel ch = (SocketChannel) selectionKey.channel();
		int ops = selectionKey.interestOps();
		if (Logger.isDebugEnable()){
			Logger.i("isConnectionPending");
		}

		try {
			// finishing connect
			if (!ch.finishConnect()) {
				return;
			}
		} catch (Exception e) {
             doClose();
  			 return;	
		}
     	// Resets the reconnect interval.
        reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
		// set interest to read only again
		this.key.interestOps(SelectionKey.OP_READ);

		if (cb != null) {
			if (Logger.isDebugEnable()){
				Logger.i("OnConnected invoked on socket:" + ch.hashCode()
						+ " for " + ops);
			}
			cb.onConnected(this);
		}
	}

    /**
      * in IO thread, 接收到服务器的数据处理函数
      */
	private void onRead(SelectionKey selectionKey) throws IOException {
		if (Logger.isDebugEnable()){
			Logger.d("######onRead invoked.");
		}
		SocketChannel ch = (SocketChannel) selectionKey.channel();
		int read = ch.read(this.recvBuffer);
		if (Logger.isDebugEnable()){
			Logger.i("read bytes == " + read);
		}
        // A negative count means the peer closed the stream. This is treated like any dropped
        // connection.
        if (read >=0 ) {
             this.recvBuffer.flip();
             // After flip the limit equals the number of bytes just read, so exactly that many are
             // appended to cumulate.
             int remaining = recvBuffer.limit();
             cumulate.ensureWritableBytes(remaining);
             this.recvBuffer.get(cumulate.getRawBuffer(), cumulate.getWriteIndex(), remaining);
             cumulate.advanceWriteIndex(remaining);
            this.recvBuffer.clear();
            // Whole messages are taken from cumulate until process returns null, meaning what is
            // left is incomplete.
            while(cumulate.readable()) {
                 ExternalMsg msg = process(cumulate);
                 if(msg == null) {
                     break;
                 }
             }
             // do compact
             // 残留的数据重新copy到buffer中
             if (cumulate.readable()) {
                  cumulate.compact(65535);
             }  else {
            	  cumulate.clear();
             }
        } else {
             this.key = selectionKey;
             doClose();
        }
	}
	/**
	 * IO线程中的写事件处理函数
	 * 
	 * @param selectionKey
	 */
	private void onWrite(SelectionKey selectionKey) {
		if (cb != null) {
			cb.onWrite(this);
		}
	}

    /**
     * Each task is removed while holding the lock but run after releasing it, so a task may queue
     * further tasks. One task throwing does not stop the rest.
     */
    private void processTasks() {
        while(true) {
             Runnable r;
             synchronized(taskQueue) {
               if (taskQueue.isEmpty())
                 return;
               r = taskQueue.remove(0);
             }
             try {
          		if (Logger.isDebugEnable()) 
        			Logger.w("processTasks()...");
               r.run();
             } catch(Throwable e) {
               Logger.e(e);
             }
        }
    }
    @Override
    public void run() {
        long start = 0;
        for(;;) {
             try {
             	   start =  System.currentTimeMillis();
                   // select returns early on wakeup() or socket readiness. The elapsed time
                   // decides whether the idle timeout has really passed.
                   int numkeys = this.selector.select(selectTimeout);
                   long end =  System.currentTimeMillis();
                   if(Logger.isDebugEnable()) {
                           Logger.d("Wake up from selector:"+selectTimeout + " " + numkeys +" "+(end-start));
                   }
                  // Reconnecting here requires no live key and a full timeout spent in select, so
                  // a wakeup for a queued task does not cause a dial.
                  if (key == null && (end-start) >= selectTimeout) {
                         doConnect();
                   } 
                   if (numkeys > 0) {
                        Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator();
                        while (keys.hasNext()) {
                               SelectionKey   selectedKey = keys.next();
                               // Removing the key from the selected set stops it from being
                               // handled again after the next select.
                               keys.remove();
                               if (!selectedKey.isValid()) {
                              	 continue;
                               }
                               try {
                                   if (selectedKey.isConnectable()) {
                                 	  	if (Logger.isDebugEnable()) {
                                             Logger.i("key.isConnectable()");
                                 	  	}  
                                       onConnected(selectedKey);     
                                   } 
                                   if (selectedKey.isReadable()) {
                                 	    if (Logger.isDebugEnable()) {
                                               Logger.i("key.isReadable()");
                                 	    }
                                       onRead(selectedKey);            
                                   } 
                                   if (selectedKey.isWritable()) {
                                 	   if (Logger.isDebugEnable()) {
                                              Logger.i("key.isWritable()");
                                 	   }
                                       onWrite(selectedKey);
                                   }     
                               } catch (Throwable e) {
                                   Logger.error(e);
                                   doClose();
                               }
                       }	  
                   }	   
                   // Queued tasks run on each pass, after the socket events of that pass.
                   processTasks();
             } catch(Throwable e) {
                 Logger.error(e);
             }
        }
    }

	@Override
	public boolean isConnected() {
		boolean result = false;
		if (this.key != null){
			SocketChannel sc = (SocketChannel)this.key.channel();
			// Reports the socket's state only while a key exists. Without one the result is false.
			result = sc.isConnected();
		}
		return result;
	}

	private void doWrite(ByteBuffer[] contents) {
		// Runs on the IO thread and needs a registered key. An IO error closes the connection.
		SocketChannel ch = (SocketChannel) this.key.channel();
		try {
			ch.write(contents);
		} catch (IOException e) {
            Logger.e(e);
            doClose();
		}
	}
	@Override
	public void write(final ByteBuffer[] contents) {
		// 写入数据
		if (isCurrentHandlerThread()) {
			doWrite(contents);
		} else {
			addTask(new Runnable() {
				@Override
				public void run() {
					doWrite(contents);
				}
			});
		}
	}

	private void doConnect() {
		if (Logger.isDebugEnable()) {
			Logger.i("TCPPush Connection on doConnect()...");
		}
		try {
			// create a non-blocking socket channel
			if (socketChannel == null) {
				socketChannel = SocketChannel.open();
				Logger.d("new socketChannel:" + socketChannel);
				socketChannel.configureBlocking(false);
				// socket keepalive set to true
				socketChannel.socket().setKeepAlive(true);
				// set the flag of TCP no delay
				socketChannel.socket().setTcpNoDelay(true);
				// register Selector
				key = socketChannel.register(selector, SelectionKey.OP_CONNECT);
				if (Logger.isDebugEnable()) {
					Logger.d("connect to push-gateway.example:8080");
				}
				socketChannel.connect(new InetSocketAddress(
						"push-gateway.example", Constants.TENCENT_PUSH_SERVER_PORT));
			}
		} catch (Exception e) {
			// A failed connect is closed like a dropped one, so run() connects again later.
			Logger.error(e);
			doClose();
		}
	}

	@Override
	public void connect() {
		// 开始连接
		addTask(new Runnable() {
			@Override
			public void run() {
				doConnect();
			}
		});
	}

	@Override
	public void enableWriting(boolean on) {
		if (Logger.isDebugEnable()) {
			Logger.d("enableWriting");
		}
		// 开启写功能，当缓冲区有可写空间时进行写操作
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (cb != null) {
					cb.onWrite(TCPPushConnection.this);
				}
			}
		};

		if (isCurrentHandlerThread()) {
			r.run();
		} else {
			addTask(r);
		}
	}
}
