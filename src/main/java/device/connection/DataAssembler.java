package device.connection;

import app.log.LogManager;
import app.log.Logger;
import app.stdio.BoundedQueue;
import app.stdio.LoopThread;
import app.stdio.OverflowPolicy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Packs received data into reasonable chunks and passes it to the caller.
 * <p/>
 *	A {@link DataAssembler} performs data assembly operations in a separate {@link AssemblyThread}.
 *	In its lifecycle, it is bound to a datasource and must be {@link #start()started} and {@link #stop()stopped}
 * 	to begin and end it's operation.
 * <p/>
 * 	Packs data by size limit, delimiter and timeout.
 */
public class DataAssembler 
{
	public static final Logger log = LogManager.getLogger("StdIO");
	
	/**
	 *	Marker interface for the content receiver; data is delivered to a {@link DeviceConnection}.
	 */
	public interface AssemblerListener
	{
	}

	/**
	 * 	Additional data for assembly thread.
	 */
	public class AssemblySignal
	{
		public boolean dataReady = false;
	}
	
	/**
	 * 	Data assembly thread.
	 */
	public class AssemblyThread extends LoopThread
	{
		public AssemblySignal signal;
		public DelimitedBuffer buffer;
		
		public AssemblyThread(AssemblySignal signal, int capacity, String delimiter, boolean preserveDelimiter)
		{
			// Zero is passed to the LoopThread constructor; what that number means is defined by
			// LoopThread.
			super(0);
			this.setName(name + " (assembly)");
			
			this.signal = signal;
			this.buffer = new DelimitedBuffer(capacity, delimiter, preserveDelimiter);
		}
		
		@Override
		public void prepare() {}
		
		@Override
		public LoopThread.LoopState step() throws InterruptedException 
		{	
			// Only the queue length seen under the signal lock is drained; packets queued after
			// the snapshot are drained by the next step.
			int items = 0;
			boolean dataReady = false;
			
			synchronized (signal)
			{
				// Blocks until append or a FlushTask calls notify, unless data or a timeout is
				// already waiting (a notify sent while this thread is outside wait() is not seen).
				if(queue.size() == 0 && !signal.dataReady)
				{
					signal.wait();
				}
				items = queue.size();
				dataReady = signal.dataReady;
				// The timeout flag is consumed under the lock so one FlushTask causes exactly one
				// flush.
				signal.dataReady = false;
			}
			
			for(int i = 0; i < items; i++)
			{
				// take runs outside the signal lock so producers calling append are not blocked
				// while packets are written into the buffer.
				byte[] packet = queue.take();
				buffer.write(packet);
			}
				
			if(dataReady)
			{
				// A timeout flush emits whatever is pending even when no delimiter or size limit
				// was reached.
				buffer.flush();
				if(queue.size() > 0) // still buffered data
				{
					// Packets arrived during the flush, so the timer is restarted instead of
					// keeping a task that may already be used up.
					scheduleTimeout(true);
				}
			}
			
			return LoopState.CONTINUE;
		}
		
		@Override
		public void onFinish(LoopState reason) 
		{
			log.warn(String.format("data assembly thread (%s) %s", name, reason));
			// Queued source data is dropped on finish, so nothing is delivered after the thread
			// ends, unless a newer assembly thread has already taken over the queue.
			boolean current;
			synchronized (DataAssembler.this)
			{
				current = assemblyThread == null || assemblyThread == this;
				if(current)
				{
					queue.queue.clear();
					// Clearing the reference lets a later start() build a new assembly thread.
					clearAssemblyThread();
				}
			}
			if(!current)
			{
				return;
			}
			
			synchronized (lock)
			{
				if(listener != null)
				{
					// The listener is assumed to be a DeviceConnection; its read queue is cleared
					// too, so no stale output survives a restart.
					BoundedQueue<byte[]> queue2write = ((DeviceConnection)listener).readQueue;
					if(queue2write != null)
					{
						queue2write.queue.clear();
					}
				}
			}
		}
	}

	/**
	 * 	Buffer with delimiter- and size-based packing.
	 */
	public class DelimitedBuffer
	{
		public byte[] buffer;
		public int count;
		public int capacity;
		public byte[] delimiterBytes;
		public boolean includeDelimiter;
		public int matchIndex;
		
		public DelimitedBuffer(int size, String delimiter, boolean preserveDelimiter)
		{
			// A negative capacity, meaning the size limit is disabled, falls back to a 1 MiB
			// buffer (1024 * 1024 bytes); zero is kept and yields an empty array.
			if(size <= -1)
			{
				size = 1024 * 1024;
			}
			
			this.buffer = new byte[size];
			this.count = 0;
			this.capacity = size;
			
			// A null delimiter becomes empty, which disables delimiter matching in write().
			delimiter = (delimiter == null) ? "" : delimiter;
			
			// unescape octal, hex, unicode and control character sequences
			StringBuilder builder = new StringBuilder(delimiter.length());
			for(int i = 0; i < delimiter.length(); i++)
			{
				char c = delimiter.charAt(i);
				if (c == '\\') 
				{
					// A trailing backslash is treated as an escaped backslash, so "a\" decodes to
					// "a\".
					char next = i == delimiter.length() - 1 ? '\\' : delimiter.charAt(i+1);

					// Octal escapes take one to three digits, so "\12" gives char 10 and "\101"
					// gives 'A'.
					if ('0' <= next && next <= '7') 
					{
						String p = "" + next;
						i++;
						if (i < delimiter.length() - 1 && '0' <= delimiter.charAt(i + 1) && delimiter.charAt(i + 1) <= '7') 
						{
							p += delimiter.charAt(++i);
							
							if (i < delimiter.length() - 1 && '0' <= delimiter.charAt(i + 1) && delimiter.charAt(i + 1) <= '7') 
							{
								p += delimiter.charAt(++i);
							}
						}
						builder.append((char)Integer.parseInt(p, 8));
						continue;
					}
					switch (next) 
					{
						case 'b':	{ c = '\b';	break; }
						case 't':	{ c = '\t';	break; }
						case 'n':	{ c = '\n';	break; }
						case 'f':	{ c = '\f';	break; }
						case 'r':	{ c = '\r';	break; }
						case '"':	{ c = '\"';	break; }
						case '\'':	{ c = '\''; break; }
						case '\\':	{ c = '\\'; break; }
						case 'x':
						{				
							// A hex escape needs exactly two digits after "\x"; when fewer chars
							// remain, it decodes to a literal 'x'.
							if (i < delimiter.length() - 3) 
							{
								builder.append(Character.toChars(Integer.parseInt("" + delimiter.charAt(i+2) + delimiter.charAt(i+3), 16)));
								i += 3;
								continue;
							}
							c = 'x';
							break;
						}
						case 'u':
						{
							if (i < delimiter.length() - 5) 
							{
								builder.append(Character.toChars(Integer.parseInt("" + 
										delimiter.charAt(i+2) + delimiter.charAt(i+3)+delimiter.charAt(i+4)+delimiter.charAt(i+5), 16)));
								i += 5;
								continue;
							}
							c = 'u';
							break;
						}
					}
					// Skips the escape letter; an unknown escape such as "\q" keeps only the
					// backslash, and the 'q' is dropped.
					i++;
				}

				builder.append(c);
			}
			
			// getBytes uses the platform default charset, so non-ASCII delimiters may become
			// several bytes.
			this.delimiterBytes = builder.toString().getBytes();
			this.includeDelimiter = preserveDelimiter;
			this.matchIndex = 0;
		}
		
		/**
		 *	Writes arbitrary number of bytes to the buffer, flushes when delimiter found.
		 */
		public void write(byte[] buffer) throws InterruptedException
		{
			for(int i = 0; i < buffer.length; i++)
			{
				boolean found = false;
				if(delimiterBytes.length > 0)
				{
					// The matcher resets to zero on a mismatch without rechecking the current
					// byte, so with delimiter "ab" the input "aab" is not matched.
					if(buffer[i] == delimiterBytes[matchIndex]) 
					{
						matchIndex++;
						if(matchIndex == delimiterBytes.length) 
						{
							found = true;
						}
					}
					else 
					{
						matchIndex = 0;
					}
				}
				
				// A zero-size buffer overflows here; a negative size becomes 1 MiB, so this
				// applies only when the capacity is exactly zero.
				this.buffer[count++] = buffer[i];
				
				// A chunk is emitted when the delimiter is complete or the buffer is full; a
				// delimiter split across a size flush is lost, since matchIndex resets.
				if(found || count == capacity) 
				{
					synchronized (lock)
					{	
						if(listener != null) 
						{
							((DeviceConnection)listener).onData(this.buffer, found && !includeDelimiter ? count - delimiterBytes.length : count);	
						}
					}
			        
					count = 0;
			        matchIndex = 0;
				}
			}
		}
	     
		/**
		 *	Flushes the rest of the buffer.
		 */
		public void flush() throws InterruptedException
		{
			// An empty buffer produces no callback.
			if(count > 0)
			{
				synchronized (lock)
				{
					if(listener != null) 
					{
						((DeviceConnection)listener).onData(buffer, count);	
					}
				}
		          
				count = 0;
				matchIndex = 0;
			}
		}
	}
	
	/**
	 * 	Task for flushing a datasource buffer by timer.
	 */
	public class FlushTask extends TimerTask
	{
		@Override
		public void run() 
		{ 
			synchronized (signal)
			{
				signal.dataReady = true;
				signal.notify();
			}
			
			// Only the reference is cleared; the signal has already been raised above.
			clearTimeoutTask();
		}
	}
 
	/**
	 * 	A listener receiving assembled data.
	 */
	public AssemblerListener listener;
	
	/**
	 * 	Guard for synchronising access to listener methods.
	 */
	public Object lock;
	
	/**
	 * 	Maximum size of internal buffer.
	 */
	public int sizeLimit;
	
	/**
	 * 	Maximum time between packets.
	 */
	public int dataTimeout;
	
	/**
	 * 	Delimiter for data packets.
	 */
	public String delimiter;
	
	/**
	 * 	Whether to include delimiter in the data packet.
	 */
	public boolean includeDelimiter;
	
	/**
	 * 	Queue with source data.
	 */
	public BoundedQueue<byte[]> queue;
	
	/**
	 * 	Assembly worker thread.
	 */
	public AssemblyThread assemblyThread;
	
	/**
	 * 	Additional data for assembly thread.
	 */
	public AssemblySignal signal;
	
	/**
	 *	Timeout timer.
	 */
	public Timer timer;
	
	/**
	 * 	Timer task for timeout packer.
	 */
	public FlushTask timeoutTask;
	
	/**
	 * 	Ancestor thread name.
	 */
	public String name;
	
	/**
	 * 	Creates data assembler with settings.
	 */
	public DataAssembler(AssemblerListener listener, DeviceSettings settings, String name)
	{
		if(listener == null)
		{
			throw new IllegalArgumentException("No listener!");
		}
		if(settings == null)
		{
			throw new IllegalArgumentException("No settings!");
		}
		
		this.lock = new Object();
		// -1 means disabled for timeout and size; a configured 0 timeout still schedules an
		// immediate flush.
		this.dataTimeout = settings.dataTimeoutEnabled ? settings.dataTimeout : -1;
		this.sizeLimit = settings.dataSizeEnabled ? settings.dataSize : -1;
		this.delimiter = settings.dataDelimiterEnabled ? settings.dataDelimiter : null;
		this.includeDelimiter = settings.dataIncludeDelimiter;
		// GROW with capacity 0 is the queue's growth setting, so append should not block on a
		// full queue.
		this.queue = new BoundedQueue<byte[]>(OverflowPolicy.GROW, 0);
		this.assemblyThread = null;
		this.name = name;
		this.signal = null;
		this.timer = null;
		this.timeoutTask = null;
		this.listener = listener;
	}
	
	/**
	 *	Assigns a new listener, thread-safe.
	 */
	public void setListener(AssemblerListener listener)
	{
		synchronized (lock)
		{
			this.listener = listener;
		}
	}
	
	/**
	 * 	Synchronizes clearing the assembly thread.
	 */
	public final synchronized void clearAssemblyThread()
	{
		this.assemblyThread = null;
	}

	/**
	 *	Synchronizes state of {@link #assemblyThread}.
	 */
	public synchronized boolean isRunning()
	{
		return this.assemblyThread != null;
	}

	/**
	 *	Synchronizes state of {@link #timeoutTask}.
	 */
	public final synchronized boolean hasTimeoutTask()
	{
		return this.timeoutTask != null;
	}

	/**
	 *	Clears timeout task.
	 */
	public final synchronized void clearTimeoutTask()
	{
		this.timeoutTask = null;
	}
	
	/**
	 * 	Starts the assembly thread.
	 */
	public synchronized void start()
	{
		if(this.assemblyThread == null)
		{
			log.warn(String.format("start data assembly thread (%s)", name));
			
			this.signal = new AssemblySignal();
			this.assemblyThread = new AssemblyThread(
					this.signal,
					sizeLimit, 
					this.delimiter,
			        this.includeDelimiter);
			this.assemblyThread.start();
			this.timer = new Timer();
		}
		else
		{
			log.warn(String.format("start data assembly thread (%s) skipped - already running", name));
		}
	}

	/**
	 * 	Stops the assembly thread.
	 */
	public synchronized void stop()
	{
		if(this.assemblyThread != null)
		{
			// The timer is cancelled before interrupting so no FlushTask fires into a stopped
			// thread; scheduleTimeout then sees a null timer.
			this.timer.cancel();
			this.timer = null;
			this.timeoutTask = null;
	
			this.assemblyThread.interrupt();
			this.assemblyThread = null;
		}
	}
	
	/**
	 *  Appends byte buffer to the assembly queue.
	 */
	public synchronized void append(byte[] data) throws InterruptedException
	{
		// Precondition: start() must have run, otherwise signal is null and the synchronized block
		// throws.
		this.queue.offer(data);
		
		synchronized (this.signal)
		{
			this.signal.notify();
		}
		
		// The timeout is armed only if none is pending, so the timer counts from the first packet
		// of a burst, not the last.
		scheduleTimeout(false);
	}

	public final synchronized void cancelTimeout()
	{
		if(this.timeoutTask != null)
		{
			this.timeoutTask.cancel();
			this.timeoutTask = null;
		}
	}
	
	public final synchronized void scheduleTimeout(boolean forReset)
	{
		// if data timeout and timer are configured, then proceed flush timer task
		if(this.dataTimeout > -1 && this.timer != null)
		{
			boolean taskScheduled = hasTimeoutTask();
			// forReset replaces an existing task; otherwise an existing task is kept.
			if(!taskScheduled || forReset)
			{
				if(taskScheduled) 
				{
					cancelTimeout();
				}
					
				this.timeoutTask = new FlushTask();
			    this.timer.schedule(this.timeoutTask, this.dataTimeout);
			}
		}
	}
}
