package com.melrolio.StevenFurtickTeachings;

/**
 * What a stream server's status page says about a live stream: whether it is on the air, its
 * listener counts, its bitrate (kbps) and its name. {@link #empty()} stands for "no status" and is
 * told apart by identity, so a server that reports all zeros still counts as answering.
 */
public final class StreamStatus {

    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    /** 1 while the stream is on the air, 0 while it is not. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamName;

    public StreamStatus(final int online, final int currentListeners, final int uniqueListeners, final int peakListeners,
                        final int maxListeners, final int bitrate, final String streamName) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    public static StreamStatus empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names none. */
    public String streamName() {
        return streamName;
    }
}
