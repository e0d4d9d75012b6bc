package jp.co.ralnelia.uhfrfid.dotr_android;

import android.util.Log;

class LineBuffer {

    public final String logTag = this.getClass().getSimpleName();
    private StringBuilder packetBuffer = new StringBuilder();

    /**
     * Returns the next packet with the line ending stripped,
     * or null if a full packet has not been received yet.
     */
    public synchronized String readLine() {

        String packet;

        Log.d(logTag,"mPacket = ["+packetBuffer.toString()+"]");

        int mark = packetBuffer.indexOf("\0");

        // Replace the marker with a prompt so it is returned as a packet
        if (mark >= 0) {

            Log.d(logTag,"DUST RECEIVED.");

            packetBuffer.delete(mark, mark + "\0".length());

            packetBuffer.append("$>");
        }

        packet = packetBuffer.toString();

        String endl = ErrorCodes.getLineEnding();


        // Check for $> and strip it out regardless of any newline characters
        int promptMark = packet.indexOf("$>");

        if (promptMark >= 0){

            String trimmed = packet.trim().replace("\n","");

            if (trimmed.indexOf("$>") == 0){

                return consumePacketFragment(promptMark,"$>".length());

            }

        }


        String[] segments = packet.trim().split(endl);


        if (segments.length <= 0)
            return null;
        else if (segments[0] == null)
            return null;
        else if (segments[0].length() <= 0)
            return null;


        // If we don't have a full packet wait and return null
        boolean partial = (segments.length > 0 && segments[0].length() + endl.length() > packetBuffer.length());

        //Split returns the string without trailing characters
        if (partial) {

            if (!segments[0].startsWith("\0") && !segments[0].startsWith("$online=0")) {

                return null;

            }
        }

        packetBuffer.delete(0,Math.min(packetBuffer.length(),segments[0].length() + endl.length()));

        return segments[0];
    }

    public synchronized void clear() {
        packetBuffer.setLength(0);
        packetBuffer.delete(0, packetBuffer.length());

        charBuffer = null;
        bufferSize = 0;
    }


    private char[] charBuffer = null;
    private int bufferSize = 0;

    public synchronized void append(byte[] theBuffer, int theBufferLen) {

        if (bufferSize < theBufferLen) {
            bufferSize = theBufferLen << 1;
            charBuffer = new char[bufferSize];
        }

        for (int i=0; i<theBufferLen; i++) {
            charBuffer[i] = (char)(theBuffer[i] & 0xff);
        }

        packetBuffer.append(charBuffer, 0, theBufferLen);
    }


    public synchronized String consumePacketFragment(int mark, int length){

        String fragment = packetBuffer.substring(mark,mark+length);

        packetBuffer.delete(0,mark+length);

        return fragment;
    }
}
