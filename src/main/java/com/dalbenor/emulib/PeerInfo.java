package com.dalbenor.emulib;

/**
 * This represents a listed peer.
 */
public final class PeerInfo
{
    final NetPlay netPlay;
    public String name;
    public String address;
    public long port;
    public long timestamp;

    /**
     * Initialize fields without a port, timestamped now
     * @param netPlay Activity
     * @param name player name 
     * @param address IP address string
     */
    public PeerInfo(NetPlay netPlay, String name, String address)
    {
        this.netPlay = netPlay;
        this.name = name;
        this.address = address;
        this.port = 0;

        // Timestamp is current time in seconds
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    /**
     * Initialize fields with a port and timestamp
     * @param netPlay Activity
     * @param name player name 
     * @param address IP address string
     * @param port connection port
     * @param timestamp seconds since epoch
     */
    public PeerInfo(NetPlay netPlay, String name, String address, int port, long timestamp)
    {
        this.netPlay = netPlay;
        this.name = name;
        this.address = address;
        this.port = port;
        this.timestamp = timestamp;
    }
}
