/*
 * Carries the chat stream over HTTP. The constructor gets a session id with a GET request, and
 * each writeText posts one message in the query string and queues the reply body as a byte packet.
 * readChar and readBytes drain those packets in order and sleep in 100 ms steps while the queue is
 * empty, so the parser sees one continuous stream. writeText waits on the static busy flag so only
 * one post runs at a time. lastSessionTime and lastPostTime feed ChatClient's idle checks through
 * the two getters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpChatConnection implements Channel {
    /**
     * Incremented once per readChar call and also by each reply's length, so it is an approximate
     * count.
     */
    public static long bytesRead;
    private HttpConnection httpConn = null;
    /**
     * FIFO of reply bodies, each stored as a byte array, waiting to be read.
     */
    private Vector pendingPackets;
    /**
     * Taken from Set-Cookie on the session request and sent with every post.
     */
    private String cookie = "";
    /**
     * Updated only when a session is fetched, yet reported as the last read time.
     */
    public long lastSessionTime = System.currentTimeMillis();
    public long lastPostTime = System.currentTimeMillis();
    /**
     * Sent as userid on the session request, then replaced by the trimmed response body.
     */
    public String sessionId = "2";
    public static boolean busy = false;
    public static boolean disconnected = false;
    /**
     * Packet currently being read; bufferPos is the index of its next unread byte.
     */
    public byte[] currentBuffer = null;
    public int bufferPos = 0;
    
    public HttpChatConnection() throws IOException {
        pendingPackets = new Vector();
        fetchSession();
    }
    
    public final long getLastReadTime() {
        return lastSessionTime;
    }
    
    public final long getLastWriteTime() {
        return lastPostTime;
    }
    
    /**
     * Turns the text into its UTF-8 bytes, one char per byte. Letters, digits and . - * _ / ~ stay
     * as they are, a space becomes +, and every other byte becomes %XX. For example, é becomes
     * %C3%A9. A null input gives an empty string.
     */
    private static String urlEncode(String input) throws IOException {
    	StringBuffer encoded = new StringBuffer();
    	if (input != null) {
    		// each char of the UTF-8 form is one byte, which percentEncodeChar writes as %XX
    		input = new String(input.getBytes("UTF-8"), "ISO-8859-1");
            int length = input.length();
            
            for (int i = 0; i < length; ++i) {
            	char value;
                if ((value = input.charAt(i)) >= 97 && value <= 122 ||
                    value >= 65 && value <= 90 || value >= 48 &&
                    value <= 57 || value == 46 || value == 45 || value == 42 ||
                    value == 95 || value == 47 || value == 126) {
                	encoded.append(value);
                } else if (value == 32) {
                	encoded.append('+');
                } else {
                	encoded.append(percentEncodeChar(value));
                }
            }
    	}
    	
        return encoded.toString();
    }
    
    /**
     * The input is below 256 here, so (c/16)%16 is the high nibble and c%16 is the low one. For
     * example, 44 gives %2C.
     */
    private static String percentEncodeChar(char c) {
    	
    	String percent = "%";
    	int c1 = c / 16;
    	int c2 = c1 % 16;
    	String ch1 = Integer.toHexString(c2).toUpperCase();
    	percent = percent + ch1;
    	
    	int d2 = c % 16;
    	String ch2 = Integer.toHexString(d2).toUpperCase();
    	percent = percent + ch2;
    	
        return percent;
    }
    
    
    /**
     * Sets busy for the whole request and clears it on both success and failure. The cookie header
     * is read before the body. The body is read byte by byte as Latin-1 chars, and the trimmed
     * result becomes the new session id. Any failure is rethrown as an IOException carrying the
     * original message text.
     */
    private void fetchSession() throws IOException {
        busy = true;
        try {
            String buffer;
            StringBuffer builder;
            
            System.out
                    .println("url:http://server.example:8080/ChatProxy/ProxyHub?cmd=gses&userid="
                            + sessionId);
            httpConn = (HttpConnection) Connector
                    .open("http://server.example:8080/ChatProxy/ProxyHub?cmd=gses&userid="
                            + sessionId);
            httpConn.setRequestMethod("GET");
            if (httpConn.getHeaderField("Set-Cookie") != null) {
                cookie = httpConn.getHeaderField("Set-Cookie");
            }

            DataInputStream dataInStream = httpConn.openDataInputStream();
            builder = new StringBuffer();

            int c;
            while ((c = dataInStream.read()) != -1) {
                builder.append((char) c);
            }

            buffer = builder.toString();
            lastSessionTime = System.currentTimeMillis();

            System.out.println("max http testing: Original id " + buffer + ">");
            sessionId = buffer.trim();
            System.out.println("max http testing: Account session "+ sessionId);
            System.out.println("max getsession:  whole string: http://server.example:8080/ChatProxy/ProxyHub?cmd=gses&userid="+ sessionId);
            
            dataInStream.close();
        } catch (Exception ex) {
            System.out.println("Oops!!!");
            ex.printStackTrace();
            busy = false;
            throw new IOException(ex.toString());
        }

        busy = false;
    }
    
    public final void writeText(String text, boolean ping) throws IOException {
        // This exact kill packet is not posted. It clears the queue and fetches a new session
        // instead.
        if (text.equals("<s n=\"0\"><kill/></s>")) {
            pendingPackets = new Vector();
            fetchSession();
        } else {
            synchronized (HttpChatConnection.class) {
                // The check and the claim on busy happen under the class lock, so two writers
                // cannot both claim it. Meanwhile other writers block on the lock.
                while (busy) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex1) {
                    }
                }

                busy = true;
            }
            DataInputStream input = null;

            try {
                System.out
                        .println("http://server.example:8080/ChatProxy/ProxyHub?userid="
                                + sessionId + "&msg=" + text);
                // The message travels URL-encoded in the query string even though the method is
                // POST; no request body is written.
                httpConn = (HttpConnection) Connector
                        .open("http://server.example:8080/ChatProxy/ProxyHub?userid="
                                + sessionId + "&msg=" + urlEncode(text));
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                httpConn.setRequestProperty("Cookie", cookie);
                input = httpConn.openDataInputStream();
                StringBuffer data = new StringBuffer();

                int c;
                while ((c = input.read()) != -1) {
                    data.append((char) c);
                }

                String newData;
                // Reply example: "<r/><m/><p/>" has its markers removed, and only "<m/>" is
                // queued. A reply that is only "<r/>" or blank queues nothing.
                if (!data.toString().equals("")) {
                    newData = data.toString().trim();

                    if (newData.length() != 0 && !newData.equals("<r/>")) {
                        // strip the server's reply and ping markers
                        StringBuffer data1 = new StringBuffer(newData);
                        while (newData.indexOf("<r/>") != -1) {
                            data1.delete(
                                    newData.indexOf("<r/>"),
                                    newData.indexOf("<r/>") + "<r/>".length());
                            newData = data1.toString();
                        }

                        while (newData.indexOf("<p/>") != -1) {
                            data1.delete(
                                    newData.indexOf("<p/>"),
                                    newData.indexOf("<p/>") + "<p/>".length());
                            newData = data1.toString();
                        }

                        System.out.println(">1" + data.toString() + "-"+ data.toString().length());
                        String newData2 = newData.trim();
                        
                        if (newData2.length() != 0 && !newData2.equals("<r/>")) {
                            System.out.println(newData2.length() + " line 160 my data: ["
                                    + newData2 + "]");
                            // Each reply byte was read into a char from 0 to 255, so ISO-8859-1
                            // gives back the same bytes; readChar then decodes them as UTF-8.
                            pendingPackets.addElement(newData2.getBytes("ISO-8859-1"));
                        }

                        if (ChatCanvas.debugMode) {
                            ++ChatCanvas.replyCount;
                        }
                    }

                    bytesRead += data.toString().getBytes().length;
                }

                input.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                busy = false;
                throw new IOException(ex.toString());
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }

                if (httpConn != null) {
                    try {
                        httpConn.close();
                    } catch (Exception ignored) {
                    }
                }

                httpConn = null;
            }

            // Pings leave lastPostTime alone, so keep-alive traffic does not reset the idle
            // back-off in ChatClient.
            if (!ping) {
                lastPostTime = System.currentTimeMillis();
            }

            busy = false;
        }
    }

    /**
     * Once the current packet is used up, or before the first one, this blocks until a packet
     * arrives, copies it and removes it from the queue. It returns a signed byte, so callers mask
     * it with 255.
     */
    private int readByte() throws IOException {
        if (currentBuffer == null || bufferPos == currentBuffer.length) {
            while (pendingPackets.size() == 0) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            }

            byte[] packet = (byte[]) pendingPackets.elementAt(0);
            currentBuffer = new byte[packet.length];
            System.arraycopy(packet, 0, currentBuffer, 0, packet.length);
            pendingPackets.removeElementAt(0);
            bufferPos = 0;
        }

        return currentBuffer[bufferPos++];
    }
    
    /**
     * currentBuffer must be non-null, meaning a readChar call has already run. Example with total
     * 10 and 4 unread bytes: copy 4; a 3-byte packet brings offset to 7; an 8-byte packet supplies
     * the last 3 and leaves bufferPos at 3. Exceptions are swallowed, and the buffer is returned
     * as it stands.
     */
    public final byte[] readBytes(int total) {
        byte[] buffer = new byte[total];
        int offset = 0;

        int packetLength;
        if ((packetLength = currentBuffer.length) > bufferPos) {
            if (packetLength - bufferPos >= total) {
                System.arraycopy(currentBuffer, bufferPos, buffer, 0, total);
                bufferPos += total;
                return buffer;
            }

            System.arraycopy(currentBuffer, bufferPos, buffer, 0,
                    packetLength - bufferPos);
            offset = packetLength - bufferPos;
        }

        try {
            while (true) {
                while (pendingPackets.size() == 0) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex1) {
                    }
                }

                byte[] packet = (byte[]) pendingPackets.elementAt(0);
                currentBuffer = new byte[packet.length];
                System.arraycopy(packet, 0, currentBuffer, 0, packet.length);
                pendingPackets.removeElementAt(0);
                bufferPos = 0;
                int packetLength2;
                if ((packetLength2 = currentBuffer.length) + offset >= total) {
                    int newBytes1 = total - offset;
                    System.arraycopy(currentBuffer, bufferPos, buffer, offset,
                            newBytes1);
                    bufferPos = newBytes1;
                    break;
                }

                System.arraycopy(currentBuffer, bufferPos, buffer, offset,
                        packetLength2);
                bufferPos = packetLength2;
                offset += packetLength2;
            }
        } catch (Exception ignored) {
        }

        return buffer;
    }
    
    /**
     * Decodes one UTF-8 character of one to three bytes. For example, E4 B8 AD gives
     * (4<<12)|(0x38<<6)|0x2D = 0x4E2D. A lead byte of 128 to 191, or a continuation byte below
     * 128, throws. A lead byte of 240 or more, a 255 byte, or a failed first read returns -1.
     * bytesRead goes up once per call, not once per byte.
     */
    public final int readChar() throws IOException {
        int first = -1;
        int result = -1;
        ++bytesRead;

        try {
            first = 255 & this.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (first != 255) {
            if (first < 128) {
                result = first;
            } else if (first < 192) {
                throw new IOException("Bad UTF-8 Encoding encountered");
            } else {
                int second;
                if ((second = 255 & this.readByte()) != 255) {
                    if (second < 128) {
                        throw new IOException("Bad UTF-8 Encoding encountered");
                    }

                    if (first < 224) {
                        result = (first & 31) << 6 | second & 63;
                    } else if (first < 240) {
                        int third;
                        if ((third = 255 & this.readByte()) != 255) {
                            if (third < 128) {
                                throw new IOException(
                                        "Bad UTF-8 Encoding encountered");
                            }

                            result = (first & 15) << 12 | (second & 63) << 6 | third
                                    & 63;
                        }
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Only empties the queue of unread replies; no HTTP connection is closed here.
     */
    public final void close() {
        pendingPackets.removeAllElements();
    }
}
