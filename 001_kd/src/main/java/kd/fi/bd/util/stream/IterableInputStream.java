/*
 * Presents a sequence of items as one continuous byte stream. Each item is mapped to a byte array
 * only when the previous array runs out. A shared stream that always returns -1 marks the end once
 * the iterator is exhausted.
 */
package kd.fi.bd.util.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.function.Function;

public class IterableInputStream<T> extends InputStream {

	/** EOF必须为-1 因为 {@link InputStream#read()} 要求 */
	public static final int EOF = -1;
	private final Iterator<T>       iterator;
    private final Function<T, byte[]>  mapper;
    private InputStream _currentInputStream;

    private static final InputStream EOF_IS = new InputStream() {

        @Override
        public int read() throws IOException {
            return EOF;
        }

    };

    public IterableInputStream(Iterable<T> iterable, Function<T, byte[]> mapper) {
        this.iterator = iterable.iterator();
        this.mapper = mapper;
        next();
    }

    @Override
    public int read() throws IOException {
        int n = _currentInputStream.read();
        while (n == EOF) {
            // Only the shared end marker stops the loop, so an item mapped to an empty array
            // returns -1 at once and is skipped.
            if (_currentInputStream == EOF_IS) {
                break;
            }
            next();
            n = _currentInputStream.read();
        }
        return n;
    }

    private void next() {
        this._currentInputStream = iterator.hasNext() ? new ByteArrayInputStream(mapper.apply(iterator.next())) : EOF_IS;
    }
}
