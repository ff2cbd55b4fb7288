/*
 * Opens a chat channel, runs an XmlParser over it on its own thread, and builds XmlElement trees
 * from the parser's callbacks, handing finished elements to a MessageDispatcher. A socket is tried
 * unless settings choose HTTP, and if the socket fails it falls back to HttpChatConnection. In
 * HTTP mode a self-scheduling TimerTask sends keep-alives with growing back-off. handleCommand
 * opens an element, setCurrentText and addBinary fill it, and closeMessage pops it to its parent
 * or to the dispatcher, so currentMessage acts as the top of a stack of open elements. Outgoing
 * elements go through sendAsync, whose threads join one another so sends keep their order.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ChatClient implements Runnable {
    public Channel connection = null;
    private MessageDispatcher dispatcher = null;
    public static boolean httpMode = false;
    private boolean itemPending = false;
    /**
     * Element still being built; its parent chain holds the enclosing open elements, and it is
     * null between top-level messages.
     */
    private XmlElement currentMessage;
    /**
     * Set from the n attribute of an s tag (and by an or adv tags), then passed into every element
     * built for the message tags that follow.
     */
    private String chatType = "";
    public static boolean connectFailed = true;
    public static boolean stopped = false;
    public static boolean keepAliveEnabled = false;
    /**
     * Thread of the most recent sendAsync call; the next send joins it before writing.
     */
    private Thread lastSender;
    
    /**
     * Resets the shared disconnected and stopped flags first, because both are static and may hold
     * values from an earlier client. If every channel attempt fails, connection stays null, and
     * neither the reader thread nor the poll timer is started.
     */
    public ChatClient(MessageHub uiHandler, String id) throws IOException {
        HttpChatConnection.disconnected = false;
        stopped = false;
        
        // Connection setting 0 selects HTTP polling from the start.
        httpMode = AppSettings.getInstance().connection == 0;
        
        if (httpMode) {
            try {
                connection = new HttpChatConnection();
                connectFailed = false;
            } catch (Throwable err) {
                connectFailed = true;
            }
        } else {
			try {
				connection = new StreamChannel((StreamConnection) Connector.open("socket://server.example:9002"));
				connectFailed = false;
			} catch (Throwable e) {
				// socket failed, fall back to HTTP polling
				connectFailed = true;
				httpMode = true;
				try {
	                connection = new HttpChatConnection();
	                connectFailed = false;
	            } catch (Throwable err) {
	                 connectFailed = true;
	            }
			}            
        }
                
        if (!stopped) {
            dispatcher = new MessageDispatcher();
            if (uiHandler != null) {
                setListener(uiHandler);
            }
            
            // The reader thread needs a channel, so a failed connect leaves the client without
            // one.
            if (connection != null) {
                new Thread(this).start();
            }
        }
        
        if (httpMode && connection != null) {
            // The task schedules itself on its own Timer in the initializer, so no reference to it
            // is kept; only stopTimer can end it.
            new TimerTask() {
                private Timer timer;
                private long period;
                private int backoff;
                private int ticksToSkip;
                private int maxBackoff;
                private long idleThreshold;
                
                {
                    maxBackoff = 11;
                    timer = new Timer();
                    period = 500;
                    // Idle means no write or no read within one 500 ms tick.
                    idleThreshold = period;

                    timer.schedule(this, period, period);
                    backoff = 0;
                    ticksToSkip = 0;
                }
                
                // Back-off example while idle: tick 1 sends and sets backoff to 1, which skips one
                // tick; tick 3 sends and skips two; tick 6 sends, and so on. At maxBackoff 11 a
                // keep-alive goes out every 12th tick, which is 6 s. Any tick with both a read and
                // a write in the last 500 ms resets the back-off. The back-off still grows when
                // keepAliveEnabled is false and nothing is sent.
                public final void run() {
                	if (ChatClient.httpMode) {
                		if (System.currentTimeMillis() - connection.getLastWriteTime() > idleThreshold ||
                            System.currentTimeMillis() - connection.getLastReadTime() > idleThreshold) {
                			
                			// skip ticks while idle, waiting longer after each poll
                			if (ticksToSkip != 0) {
                				--ticksToSkip;
                				return;
                			}
                			
                		    try {
                                // Once the HTTP side reports a disconnect, the timer is shut down
                                // instead of polling further.
                                if (HttpChatConnection.disconnected) {
                                    stopTimer();
                                } else if (ChatClient.keepAliveEnabled) {
                                    sendKeepAlive();
                                }
                            } catch (Exception e) {
                                dispatcher.handleError(e);
                            }
                		    
                		    if (backoff < maxBackoff) {
                			    ++backoff;
                		    }
	                        ticksToSkip = backoff;
                		} else {
                		    backoff = 0;
                	        ticksToSkip = 0;
                		}
                	} else {
                		 try {
                	            if (System.currentTimeMillis() - connection
                	                    .getLastReadTime() > 120000L) {
                	                throw new Exception("No response from server");
                	            }
                	        } catch (Exception e) {
                	            dispatcher.handleError(e);
                	        }
                	}
                }
                
                // The null check makes repeat calls do nothing. Both the task and its Timer thread
                // are cancelled.
                private void stopTimer() {
                    if (timer != null) {
                        cancel();
                        timer.cancel();
                        timer = null;
                    }
                }
            };
        }
    }
    
    /**
     * dispatcher must already exist; the constructor creates it only when stopped is false.
     */
    public final void setListener(MessageHub uiHandler) {
        dispatcher.listener = uiHandler;
    }
    
    /**
     * parse blocks on the channel for the whole session. A normal end is reported as
     * handleError(null), and a failure as handleError with the exception.
     */
    public final void run() {
    	try {
    		new XmlParser(this).parse(connection);
    		dispatcher.handleError(null);
    	} catch (Exception e) {
    		dispatcher.handleError(e);
    	}
    }
    
    /**
     * Called by the parser for each start tag. The result is the enclosing element's size
     * attribute for a BINVAL tag, used as a byte count, and -1 for every other tag. Tags that
     * match no branch leave currentMessage unchanged.
     */
    public final int handleCommand(String name, Hashtable attributes) {
        // Inside an open element, every tag becomes a child element built from its own name, with
        // no chatType.
        if (currentMessage != null) {
            if (name.equals("BINVAL")) {
                int size = Integer.parseInt(currentMessage
                        .getAttribute("size"));
                currentMessage = new XmlElement(name, currentMessage, attributes);
                return size;
            }
            currentMessage = new XmlElement(name, currentMessage, attributes);
        } else if (name.equals("lou")) {
            // A top-level lou tag becomes a logout element and is queued to the dispatcher at
            // once, not when its end tag arrives.
            currentMessage = new XmlElement(currentMessage, attributes, "beo",
                    "logout");
            dispatcher.enqueue(currentMessage);
        } else if (name.equals("s")) {
            // Maps the n code to a chat type. Both 5 and VM map to VM, and 15 maps to v. An
            // unlisted code leaves chatType as it was.
            String type = (String) attributes.get("n");
            if (type.equals("0")) {
                chatType = "beo";
            } else if (type.equals("1")) {
                chatType = "ym";
            } else if (type.equals("2")) {
                chatType = "msn";
            } else if (type.equals("3")) {
                chatType = "jab";
            } else if (type.equals("4")) {
                chatType = "adv";
            } else if (type.equals("5")) {
                chatType = "VM";
            } else if (type.equals("6")) {
                chatType = "IRC";
            } else if (type.equals("7")) {
                chatType = "sht";
            } else if (type.equals("9")) {
                chatType = "9";
            } else if (type.equals("10")) {
                chatType = "10";
            } else if (type.equals("11")) {
                chatType = "11";
            } else if (type.equals("v")) {
                chatType = "v";
            } else if (type.equals("w")) {
                chatType = "w";
            } else if (type.equals("12")) {
                chatType = "12";
            } else if (type.equals("VM")) {
                chatType = "VM";
            } else if (type.equals("15")) {
                chatType = "v";
            }

        } else if (name.equals("p")) {
            try {
                // Answers a server p with r, flagged as a ping so an HTTP channel does not count
                // it as a real write.
                sendRaw("<r/>", true);
            } catch (Exception ex) {
            }
        } else if (name.equals("r")) {
            try {
                System.out.println("Server <r/>");
            } catch (Exception ex) {
            }
        } else if (!name.equals("lin") && !name.equals("login")) {
            if (name.equals("m")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "m");
            } else if (name.equals("usr")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "usr");
            } else if (name.equals("rg")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "rg");
            } else if (name.equals("ct")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "ct");
            } else if (name.equals("c")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "c");
            } else if (name.equals("ch")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "ch");
            } else if (name.equals("im")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "im");
            } else if (name.equals("rv")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "rv");
            } else if (name.equals("ls")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "ls");
            } else if (name.equals("rvo")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "rvo");
            } else if (name.equals("rvu")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "rvu");
            } else if (name.equals("rq")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "rq");
            } else if (name.equals("rq1")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "rq1");
            } else if (name.equals("qp")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "qp");
            } else if (name.equals("qa")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "qa");
            } else if (name.equals("an")) {
                // Also sets chatType to w as a side effect, so later tags carry w until the next s
                // tag changes it.
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType = "w", "m");
            } else if (name.equals("adv")) {
                // Sets chatType to v the same way, and copies the lk attribute into url on the new
                // element.
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType = "v", "m");
                currentMessage.setAttribute("url", currentMessage.getAttribute("lk"));
            } else if (name.equals("sms")) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "sms");
            } else if (!name.equals("error") && name.equals("quit")) {
                dispatcher.handleError(null);
            }
        } else {
            // A login tag that carries an s attribute creates no element.
            if (attributes.get("s") == null) {
                currentMessage = new XmlElement(currentMessage, attributes,
                        chatType, "lin");
            }
        }

        if (currentMessage == null || currentMessage.name == null) {
            return -1;
        }
        // These checks run after every start tag, including nested ones. An element named 9, 10 or
        // 11 is renamed VM with ic set to 1, 2 or 3.
        if (currentMessage.name.equals("9")) {
            currentMessage.name = "VM";
            currentMessage.setAttribute("ic", "1");
        }

        if (currentMessage.name.equals("10")) {
            currentMessage.name = "VM";
            currentMessage.setAttribute("ic", "2");
        }

        if (currentMessage.name.equals("11")) {
            currentMessage.name = "VM";
            currentMessage.setAttribute("ic", "3");
        }

        return -1;
    }
    
    private void sendRaw(String text, boolean ping) throws IOException {
        connection.writeText(text, ping);
    }
    
    /**
     * After each write, a disconnect flagged by the HTTP channel marks the client stopped and logs
     * out.
     */
    public final void sendData(String data) throws IOException {
        System.out.println("line 177 data sending: " + data);
        connection.writeText(data, false);
        if (HttpChatConnection.disconnected) {
            stopped = true;
            logout();
        }

    }
    
    /**
     * synchronized makes reading and replacing lastSender one step. Each message gets its own
     * thread, which joins the previous one, so writes happen in call order. A failed send is
     * reported but does not block later ones, because join returns either way. packetCount counts
     * messages when they are queued, not when they are sent.
     */
    public final synchronized void sendAsync(final XmlElement item) {
        ChatCanvas.packetCount++;
        // The Runnable starts its own thread from its initializer, so creating it is enough.
        new Runnable() {
            private XmlElement message;
            // the thread of the message before, which this one waits for to keep the order
            private Thread previous;

            {
                message = item;
                previous = lastSender;
                (lastSender = new Thread(this)).start();
            }

            public final void run() {
                try {
                    if (previous != null) {
                        previous.join();
                    }
                    sendData(message.toString());
                } catch (Exception ex) {
                    dispatcher.handleError(ex);
                }

            }
        };
    }

    public final void setCurrentText(String text) {
        if (currentMessage != null) {
            currentMessage.text = text;
        }

    }

    public final void addBinary(byte[] bytes) {
        if (currentMessage != null) {
            currentMessage.addChild(bytes);
        }

    }
    
    /**
     * Called at each end tag. A nested element is attached to its parent, while a top-level
     * element, or any element closed by an s end tag, goes to the dispatcher. The parent then
     * becomes current again.
     */
    public final void closeMessage(String type) {
        if (currentMessage == null) {
            return;
        }
        
        XmlElement parent = currentMessage.parent;
        if (parent != null && !type.equals("s")) {
            parent.addChild(currentMessage);
        } else {
            dispatcher.enqueue(currentMessage);
        }

        currentMessage = parent;
    }

    /**
     * The dispatcher hears about the logout first, then the channel is closed.
     */
    public final void logout() {
        dispatcher.handleError(new Exception("logging out"));
        connection.close();
    }

    public final void sendPing() throws IOException {
        System.out.println("Sent: <p/>");
        sendRaw("<p/>", true);
    }

    /**
     * Sends the same packet as sendPing, but counts it in packetCount instead of printing it.
     */
    public final void sendKeepAlive() throws IOException {
        ChatCanvas.packetCount++;
        sendRaw("<p/>", true);
    }
}
