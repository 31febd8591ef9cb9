/*
 * Tracks the numbered packets of one outgoing message until each one has been acknowledged.
 * Packets are stored by number in the order they were added. rewind takes a snapshot of those
 * still unacknowledged, nextPacket hands them out one at a time, and removeAcknowledged drops the
 * numbers listed in an acknowledgement. The queue is complete once no packets remain. nextPacket,
 * rewind and removeAcknowledged all lock the map.
 */
package com.fenbevex.sealoneble.services.internal;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

public class PacketQueue {

    @SuppressLint({"UseSparseArrays"})
    private final Map<Integer, byte[]> packetsByNumber = Collections.synchronizedMap(new LinkedHashMap());
    private Iterator<byte[]> pendingPackets;
    private final int sequence;
    private int sentCount;

    public PacketQueue(int sequence) {
        this.sequence = sequence;
    }

    public boolean isComplete() {
        return this.packetsByNumber.isEmpty();
    }

    public void addPacket(int number, byte[] packet) {
        this.packetsByNumber.put(number, packet);
    }

    public byte[] nextPacket() {
        synchronized (this.packetsByNumber) {
            if (this.pendingPackets != null && this.pendingPackets.hasNext()) {
                this.sentCount++;
                return this.pendingPackets.next();
            }
            return null;
        }
    }

    public byte getId() {
        // Only the low eight bits survive, so a sequence of 300 gives id 44.
        return (byte) this.sequence;
    }

    public void removeAcknowledged(byte[] ack) {
        synchronized (this.packetsByNumber) {
            // packet numbers follow a two-byte header
            for (int i = 2; i < ack.length; i++) {
                // Each byte is read unsigned, so 0xFF removes packet 255, not -1; numbers that are
                // not in the map are ignored.
                this.packetsByNumber.remove(Integer.valueOf(ack[i] & 0xFF));
            }
        }
    }

    public void clear() {
        Timber.i("Marking all packets sent");
        this.packetsByNumber.clear();
    }

    public void rewind() {
        synchronized (this.packetsByNumber) {
            // A new snapshot is taken only once the current pass is used up. Packets acknowledged
            // mid-pass are still handed out from the old snapshot.
            if (this.pendingPackets == null || !this.pendingPackets.hasNext()) {
                this.pendingPackets = new ArrayList(this.packetsByNumber.values()).iterator();
                this.sentCount = 0;
            }
        }
    }

    public boolean isBatchStart() {
        // True before the first send and after 15, 30 and so on, because rewind resets sentCount
        // to zero.
        return this.sentCount % 15 == 0;
    }
}
