/*
 * Reassembles frames from a stream of fixed-size packets that arrive split or joined arbitrarily.
 * feed appends bytes to buffer, resynchronises on the 8-byte header and copies each in-order block
 * into data. Its result is 0 for nothing new and 1 when a frame's first block is stored. A result
 * of 2 or 3 means a new frame id showed that the previous frame is complete with its data blocks,
 * or with all parity blocks as well. takeData must be called after a 2 or 3 and before the next
 * feed, since the next frame starts overwriting data.
 */
package app.imaging;

import java.util.Date;

@SuppressWarnings({"SpellCheckingInspection", "ConstantConditions"})
public class FrameParser
{
    public int dataBlocks, parityBlocks;
    public byte[] buffer;
    public int bufferSize;
    public byte[] data;
    public int dataSize;
    public int writePos;
    public boolean swap;
    public int lastId = 0;
    public byte lastIndex;
    public int count = 0;
    public Date lastTime;

    public FrameParser(int dataBlocks, int parityBlocks)
    {
        this.dataBlocks = dataBlocks;
        this.parityBlocks = parityBlocks;
        writePos = 0;
        // The buffer holds two frames' worth of packet bytes; with 2 data and 1 parity block it is
        // 3072 bytes, and data is 1536.
        bufferSize = (dataBlocks + parityBlocks) * 512 * 2;
        buffer = new byte[bufferSize];
        dataSize = (dataBlocks + parityBlocks) * 512;
        data = new byte[dataSize];
    }

    // each packet is 525 bytes: 8-byte header, frame id, block number, 512 data bytes
    public int feed(byte[] line)
    {
        // A line that would fill the buffer is dropped whole and 0 is returned, for example 600
        // bytes arriving onto 2500 of 3072.
        if (line.length + writePos < bufferSize)
        {
            System.arraycopy(line, 0, buffer, writePos, line.length);
            writePos += line.length;
            int status = 0;
            while (writePos >= 525)
            {
                // move the next header 5A A5 FF 00 5A A5 FF 00 to the front of the buffer
                int start = 0;
                while (start <= writePos - 8)
                {
                    if (buffer[start + 0] == 0x5A && buffer[start + 1] == (byte) 0xA5 && buffer[start + 2] == (byte) 0xFF && buffer[start + 3] == 0x00 &&
                            buffer[start + 4] == 0x5A && buffer[start + 5] == (byte) 0xA5 && buffer[start + 6] == (byte) 0xFF && buffer[start + 7] == 0x00)
                    {
                        if (start > 0)
                        {
                            writePos -= start;
                            for (int i = 0; i < writePos; i++)
                            {
                                buffer[i] = buffer[i + start];
                            }
                        }
                        start = 0;
                        break;
                    }
                    start++;
                }

                // No header was found: start has reached writePos - 7, so only the last 7 bytes,
                // which may begin a header, are kept.
                if (start >= writePos - 8)
                {
                    writePos -= start;
                    for (int i = 0; i < writePos; i++)
                    {
                        buffer[i] = buffer[i + start];
                    }
                    return status;
                }
                if (writePos < 525)
                    break;
                int frameId = buffer[8] & 0xFF,
                        blockNumber = buffer[9] & 0xFF;
                // A packet is stored only if it continues the current frame with the next expected
                // block number.
                if (lastId == frameId && count == blockNumber && count < dataBlocks + parityBlocks)
                {
                    System.arraycopy(buffer, 10, data, count * 512, 512);
                    writePos -= 525;
                    for (int i = 0; i < writePos; i++)
                    {
                        buffer[i] = buffer[i + 525];
                    }

                    count++;

                    // Returning at the first block leaves any further buffered packets for the
                    // next feed call.
                    if (count == 1)
                    {
                        lastIndex = (byte) (frameId & 0xFF);
                        lastTime = new Date();//当前时间
                        return 1;
                    }
                }
                else
                {
                    // A lost block also ends the frame: with 3 data blocks and block 1 lost, block
                    // 2 finds count 1, status stays 0, and it and later blocks of that id are
                    // dropped until a block 0 arrives.
                    status = 0;
                    if (parityBlocks > 0)
                    {
                        if (count >= dataBlocks + parityBlocks)
                        {
                            status = 3;
                        }
                        else if (count >= dataBlocks)
                        {
                            status = 2;
                        }
                    }
                    else if (count >= dataBlocks)
                    {
                        status = 2;
                    }

                    lastId = frameId;
                    count = 0;
                    // a packet holding block 0 stays in the buffer for the next pass
                    if (0 != blockNumber)
                    {
                        writePos -= 525;
                        for (int i = 0; i < writePos; i++)
                        {
                            buffer[i] = buffer[i + 525];
                        }
                    }

                    // the previous frame is complete
                    if (status >= 2)
                        break;
                }
            }
            return status;
        }

        return 0;
    }

    public byte[] takeData()
    {
        byte[] frame = new byte[dataBlocks * 512];
        System.arraycopy(data, 0, frame, 0, dataBlocks * 512);
        if (swap)
        {
            byte[] reversed = new byte[dataBlocks * 512];
            for (int i = 0; i < dataBlocks; i++)
            {
                // Blocks are reversed as wholes, so with 3 blocks block 0 goes to the last slot;
                // bytes inside a block keep their order, and parity blocks are never returned.
                System.arraycopy(frame, i * 512, reversed, (dataBlocks - 1 - i) * 512, 512);
            }
            return reversed;
        }
        return frame;
    }
}
