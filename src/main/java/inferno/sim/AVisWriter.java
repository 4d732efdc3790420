/*
 * Base for binary visualization files. writeHeader writes the version, flags, a session id, the
 * subclass's header data and then the frame index block size. Subclasses write frame data through
 * getStream and record frame index entries with writeFrameIx. Index entries go into fixed-size
 * blocks interleaved with the frame data, and InterleavedBlockWriter moves the file position
 * between the current index slot and the end of the data. Positions come from the file channel, so
 * every seek flushes first. After deserialization the stream is reopened, a new session id
 * overwrites the old one and the current index block is re-cleared.
 */
package inferno.sim;

import inferno.InfernoPrefs;
import inferno.io.SerializedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.util.SystemProps;

/**
 * Abstract base class for output visualization files.
 */
public abstract class AVisWriter implements Serializable {
    /*
     * NOTES:
     * 
     * Methods in this class operate on 'frames' of data.
     * 
     * Frame indices are written in interleaved blocks of 30kb. Each frame index
     * entry holds one byte telling the number of bytes used to store the frame
     * index, followed by those bytes, followed by a float indicating time.
     */
    static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AVisWriter.class.getName());

    /**
     * Each index block is 30720 bytes; its first 8 bytes hold the link to the next block.
     */
    private static final int MAX_FRAME_IX_BLOCK = 30 * 1024; // chunksize, in bytes

    private final int d_version;
    private final int d_flags;
    private final SerializedOutputStream d_stream;
    /**
     * Not serialized; readObject reopens it on d_stream.
     */
    private transient DataOutputStream d_dataStream;
    /**
     * Remains -1 until writeHeader records where the session id sits, which readObject later seeks
     * to.
     */
    private long d_sessionIdLoc = -1;
    private final InterleavedBlockWriter d_frameIxBlockWriter;

    public AVisWriter(String filename, int version, int flags) throws FileNotFoundException {
        d_version = version;
        d_flags = flags;
        d_stream = new SerializedOutputStream(filename);
        d_dataStream = Output.openBinStream(d_stream);
        d_frameIxBlockWriter = new InterleavedBlockWriter(this, MAX_FRAME_IX_BLOCK);
        // Single-block mode keeps each index entry whole inside one block instead of splitting it
        // at a block end.
        d_frameIxBlockWriter.setWriteInSingleBlock(true);
    }

    /**
     * The current position is saved before seeking to the session id and restored afterwards.
     * deserialize depends on that restored position, because it returns to whatever getPos
     * reports.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_dataStream = Output.openBinStream(d_stream);
        long currpos = getPos();
        setPos(d_sessionIdLoc);
        writeSessionId(d_dataStream);
        setPos(currpos);
        d_frameIxBlockWriter.deserialize();
    }

    protected DataOutputStream getStream() {
        return d_dataStream;
    }

    public void close() {
        Output.close(d_dataStream);
    }

    protected abstract void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException;

    /**
     * Must run before any frame is written. The block writer's init comes last so the first index
     * block starts after the custom header data. IOExceptions are logged and not rethrown.
     */
    public void writeHeader(KB kb) {
        DataOutputStream oos = d_dataStream;
        try {
            oos.writeInt(d_version);
            oos.writeInt(d_flags);
            d_sessionIdLoc = getPos();
            writeSessionId(oos);
            writeCustomHeaderData(kb, d_dataStream);
            d_frameIxBlockWriter.init();
            oos.flush();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
    }

    protected void writeSessionId(DataOutputStream oos) throws IOException {
        // Uses the wall-clock time in milliseconds unless the SID_OVERRIDE system property is
        // defined.
        long sessionid = Calendar.getInstance().getTimeInMillis();
        if (SystemProps.isDefined(InfernoPrefs.SID_OVERRIDE)) {
            sessionid = SystemProps.get(InfernoPrefs.SID_OVERRIDE);
        }
        oos.writeLong(sessionid);
    }

    protected long getPos() throws IOException {
        // Flushing pushes buffered bytes into the channel first; without it the position would lag
        // behind the bytes already written.
        d_dataStream.flush();
        return d_stream.getChannel().position();
    }

    protected void setPos(long pos) throws IOException {
        d_dataStream.flush(); // flush first to ensure all data makes it at current position
        d_stream.getChannel().position(pos);
    }

    /**
     * Stores data of the form:
     * 
     * <pre>
     * 	[numBytesToLoc] [byte * numBytesToLoc] [float32]
     * </pre>
     * 
     * @param t
     * @throws IOException
     */
    protected void writeFrameIx(double t, long frameix) throws IOException {
        // Example: frameix 0x1234 has 13 significant bits, so 2 location bytes. The entry is 7
        // bytes: 0x02, then 0x34 and 0x12 (lowest byte first), then the big-endian float time.
        byte numBytesForLoc = AVisWriter.numBytesToWriteVal(frameix);
        int numBytes = numBytesForLoc + 1 + 4;
        ByteArrayOutputStream os = new ByteArrayOutputStream(numBytes);
        DataOutputStream ds = new DataOutputStream(os);
        ds.writeByte(numBytesForLoc);
        for (byte i = 0; i < numBytesForLoc; ++i) {
            ds.writeByte((byte) (frameix >>> (i * 8) & 0xff));
        }
        ds.writeFloat((float) t);
        // beginWrite saves the current end of the frame data and jumps to the index slot. endWrite
        // jumps back so the next frame continues after the data.
        d_frameIxBlockWriter.beginWrite();
        d_frameIxBlockWriter.write(os.toByteArray());
        d_frameIxBlockWriter.endWrite();
        d_dataStream.flush();
    }

    // Returns the number of bytes needed to hold val, at most 8.
    // For example, if val is between 1 and 0xff, this function returns 1.
    private static byte numBytesToWriteVal(long val) {
        // Examples: 0x100 has 9 bits and gives 2 bytes, 0 has no bits and gives 0 bytes, and a
        // negative value uses all 64 bits and gives 8.
        int numBits = 64 - Long.numberOfLeadingZeros(val);
        byte numBytes = (byte) (numBits / 8);
        return (numBits % 8 == 0) ? numBytes : (byte) (numBytes + 1);
    }

    /**
     * An OutputStream whose writes land in chained fixed-size blocks. Each block starts with an
     * 8-byte link, either the next block's offset or -1, followed by zero-filled entry space. It
     * tracks its own write position apart from the frame data's.
     */
    protected static class InterleavedBlockWriter extends OutputStream implements Serializable {
        static final long serialVersionUID = 1L;
        private final AVisWriter d_writer;
        /**
         * File offsets of the blocks in creation order; setPos binary-searches this list.
         */
        private final List<Long> d_blockPositions;
        private final long d_blockSize;
        private int d_currBlock = 0;
        private long d_nextWritePos = -1; // position at which a write should begin
        /**
         * beginWrite sets it to the end of the frame data, so a block created during a write
         * starts where the data currently ends.
         */
        private long d_newBlockPos = -1; // the start position of the next block to create
        private boolean d_fitWritesInSingleBlock = false;

        public InterleavedBlockWriter(AVisWriter writer, int blockSize) {
            this.d_blockPositions = new ArrayList<>();
            this.d_writer = writer;
            this.d_blockSize = blockSize;
        }

        public void setWriteInSingleBlock(boolean status) {
            d_fitWritesInSingleBlock = status;
        }

        /**
         * Writes the block size, creates block 0 right after it (d_currBlock starts at -1 so
         * nextBlock lands on 0), and then moves the file position past that block so frame data
         * follows it.
         */
        public void init() throws IOException {
            d_writer.d_dataStream.writeInt((int) d_blockSize);
            d_newBlockPos = d_writer.getPos();
            d_currBlock = -1;
            nextBlock();
            d_writer.setPos(d_blockPositions.get(d_currBlock) + d_blockSize);
        }

        /**
         * An index that is already listed is reused, and writing resumes 8 bytes past its start.
         * Otherwise a block is created at d_newBlockPos. Its offset is written into the previous
         * block's link, its own link is set to -1, the rest is zero-filled and the position moves
         * to its first entry byte.
         */
        private void nextBlock() throws IOException {
            ++d_currBlock;
            if (d_currBlock < d_blockPositions.size()) { // already have this block
                long currBlockPos = d_blockPositions.get(d_currBlock);
                d_nextWritePos = currBlockPos + 8;
                d_writer.setPos(d_nextWritePos);
            } else { // create new block
                assert d_currBlock == d_blockPositions.size();
                long currBlockPos = d_newBlockPos;
                d_blockPositions.add(currBlockPos);
                if (d_currBlock > 0) {
                    d_writer.setPos(d_blockPositions.get(d_currBlock - 1));
                    d_writer.d_dataStream.writeLong(currBlockPos);
                }
                d_nextWritePos = currBlockPos + 8;
                d_newBlockPos = currBlockPos + d_blockSize;

                // write zeros
                LOGGER.log(Level.FINER, "writing new block " + currBlockPos);
                d_writer.setPos(currBlockPos);
                DataOutputStream oos = d_writer.d_dataStream;
                oos.writeLong(-1);
                final long numBytesLeft = d_blockSize - 8;
                for (long i = 0; i < numBytesLeft; ++i) {
                    oos.writeByte(0);
                }
                d_writer.setPos(d_nextWritePos);
            }
        }

        /**
         * Rewrites the current block's link as -1 and zeros from the write position to the end of
         * that block. It then restores the file position.
         */
        public void deserialize() throws IOException {
            long pos = d_writer.getPos();
            assert d_currBlock == d_blockPositions.size() - 1;
            long currBlockPos = d_blockPositions.get(d_currBlock);
            long numBytesLeft = d_blockSize - (d_nextWritePos - currBlockPos);
            d_writer.setPos(currBlockPos);
            d_writer.d_dataStream.writeLong(-1);
            d_writer.setPos(d_nextWritePos);
            for (long i = 0; i < numBytesLeft; ++i) {
                d_writer.d_dataStream.writeByte(0);
            }
            d_writer.setPos(pos);
        }

        public void beginWrite() throws IOException {
            d_newBlockPos = d_writer.getPos();
            d_writer.setPos(d_nextWritePos);
        }

        public void endWrite() throws IOException {
            d_writer.setPos(d_newBlockPos);
        }

        /**
         * This is the index write position, not the underlying file position.
         */
        public long getPos() {
            return d_nextWritePos;
        }

        public void setPos(long pos) throws IOException {
            // For a pos that is not a block start, -i-2 picks the block that begins before it.
            // Example: with blocks at 100 and 5000, pos 200 gives -2, and -(-2)-2 selects block 0.
            int i = Collections.binarySearch(d_blockPositions, pos);
            if (i < 0) { // not an exact block start; use the block containing pos
                i = Math.max(0, -i - 2);
            }
            d_currBlock = i;
            d_nextWritePos = pos;
            d_writer.setPos(d_nextWritePos);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b});
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Whole-entry placement applies only to entries shorter than a block's 30712 usable
            // bytes; longer ones are split across blocks.
            boolean fitInSingleBlock = d_fitWritesInSingleBlock && (len < (d_blockSize - 8));
            long currBlockPos = d_blockPositions.get(d_currBlock);

            int remaining = len;
            while (remaining > 0) {
                long blockRemaining = (currBlockPos + d_blockSize) - d_nextWritePos;
                int toWrite = (int) Math.min(blockRemaining, remaining);
                // The writer moves to the next block when the current one is full, or when a
                // whole-entry write would cross its end. The skipped tail stays zero-filled.
                if (toWrite == 0 || fitInSingleBlock && blockRemaining < remaining) {
                    nextBlock();
                    currBlockPos = d_blockPositions.get(d_currBlock);
                } else {
                    d_writer.d_dataStream.write(b, off, toWrite);
                    off += toWrite;
                    remaining -= toWrite;
                    d_nextWritePos += toWrite;
                }
            }
        }
    }
}
