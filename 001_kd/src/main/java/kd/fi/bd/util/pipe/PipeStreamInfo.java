/*
 * Pairs a PipedOutputStream with a connected PipedInputStream so that one thread can write bytes
 * and another can read them, and attach can start a consumer on a new thread. Writes block while
 * the input buffer is full, so reading and writing belong on separate threads.
 */
package kd.fi.bd.util.pipe;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.function.BiConsumer;

public class PipeStreamInfo<P> {

    protected PipedInputStream pipeConsumer;
    protected PipedOutputStream pipeProducer;
    protected boolean newPage;
    public static int DEFAULT_PIPE_SIZE = 4096;

    public PipeStreamInfo() throws IOException {
        this(DEFAULT_PIPE_SIZE);
    }

    public PipeStreamInfo(int pipeBufferSize) throws IOException {
        // The input stream is created first with the requested buffer size, and the output stream
        // is connected to it.
        pipeProducer = new PipedOutputStream(pipeConsumer = new PipedInputStream(pipeBufferSize));
    }

    public PipeStreamInfo(int pipeBufferSize, BiConsumer<PipeStreamInfo<P>, Object> consumer, Object... params) throws IOException {
        this(pipeBufferSize);
        if(consumer != null){
            attach(consumer, params);
        }
    }

    public void attach(BiConsumer<PipeStreamInfo<P>, Object> consumer, Object... param) {
        // Each call starts a new thread, not a pool task, and the varargs array reaches the
        // consumer as a single Object[] argument.
        new Thread(() -> {
            consumer.accept(PipeStreamInfo.this, param);
        }).start();
    }

    private static void closeClosable(Closeable src) {
        if (src != null) {
            try {
                // Close failures are swallowed so that close always tries both streams.
                src.close();
            } catch (Exception e) {
            }
        }
    }

    public void close() {
        closeClosable(pipeProducer);
        closeClosable(pipeConsumer);
    }

    public int available() throws IOException {
        return pipeConsumer.available();
    }

    public long skip(long skipBytes) throws IOException {
        return pipeConsumer.skip(skipBytes);
    }

    public void connect(PipedOutputStream targetPipedOutputStream) throws IOException {
        pipeConsumer.connect(targetPipedOutputStream);
    }

    public void flush() throws IOException {
        pipeProducer.flush();
    }

    public void writeToPipe(int src) throws IOException {
        pipeProducer.write(src);
    }

    public void writeToPipe(byte[] src) throws IOException {
        pipeProducer.write(src);
    }

    public void writeToPipe(byte[] src, int off, int len) throws IOException {
        pipeProducer.write(src, off, len);
    }

    public int readFromPipe() throws IOException {
        // Blocks until a byte is available, and returns -1 after the producer is closed and the
        // buffer is empty.
        return pipeConsumer.read();
    }

    public int readFromPipe(byte[] src) throws IOException {
        return pipeConsumer.read(src);
    }

    public int readFromPipe(byte[] src, int off, int len) throws IOException {
        return pipeConsumer.read(src, off, len);
    }
}
