// Stand-in for the repository client library: the hash table on a heap shared by the disk-backed maps.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * The table is one heap block of capacity cells of 30 bytes: byte 0 if used (1 if free), int
 * hash, long key offset, long value offset, byte flags, long offset of the next linked cell or
 * -1. A linked cell is a 29-byte heap block laid out like a table cell without the first byte.
 * An entry sits in the chain of cell (hash as unsigned int) % capacity. Keys and values are
 * stored by writeObject, which hands back the offset kept in the cell; flags bit 1 marks a key.
 */
abstract class AbstractDiskBackedHashMap<K, V> extends AbstractMap<K, V> {
	static final int KEY = 1;
	static final int VALUE = 0;
	static final int CELL = 30;
	static final int LINK = 29;

	protected BTreeHeap heap;
	long table = -1;
	long size;
	long capacity;
	final long initialCapacity;
	final double loadFactor;

	AbstractDiskBackedHashMap(long initialCapacity, double loadFactor) {
		this.initialCapacity = initialCapacity;
		this.loadFactor = loadFactor;
	}

	static final class Cell {
		long at;
		boolean linked;
		boolean used;
		int hash;
		long key = -1;
		long value = -1;
		byte flags;
		long next = -1;
	}

	Cell cell(byte[] b, long at, boolean linked) {
		ByteBuffer in = ByteBuffer.wrap(b);
		Cell c = new Cell();
		c.at = at;
		c.linked = linked;
		c.used = linked || in.get() == 0;
		c.hash = in.getInt();
		c.key = in.getLong();
		c.value = in.getLong();
		c.flags = in.get();
		c.next = in.getLong();
		return c;
	}

	Cell cell(long at, boolean linked) throws IOException {
		byte[] b = new byte[linked ? LINK : CELL];
		new DataInputStream(heap.getInputStream(at)).readFully(b);
		return cell(b, at, linked);
	}

	void write(Cell c) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(CELL);
		if (!c.linked)
			b.put((byte) (c.used ? 0 : 1));
		b.putInt(c.hash).putLong(c.key).putLong(c.value).put(c.flags).putLong(c.next);
		heap.getOutputStream(c.at).write(b.array(), 0, b.position());
	}

	void newTable(long cap) throws IOException {
		capacity = Math.max(cap, 1);
		table = heap.allocate(capacity * CELL);
		byte[] chunk = new byte[(int) Math.min(capacity, 1024) * CELL];
		for (int i = 0; i < chunk.length; i += CELL)
			ByteBuffer.wrap(chunk, i, CELL).put((byte) 1).putInt(0).putLong(-1).putLong(-1).put((byte) 0).putLong(-1);
		OutputStream out = heap.getOutputStream(table);
		for (long left = capacity * CELL; left > 0; left -= chunk.length)
			out.write(chunk, 0, (int) Math.min(left, chunk.length));
	}

	long slot(int hash) {
		return table + (hash & 0xFFFFFFFFL) % capacity * CELL;
	}

	/**
	 * The cell holding key, or null; prev[0] is set to the cell before it in its chain.
	 */
	Cell find(Object key, Cell[] prev) throws IOException, ClassNotFoundException {
		int h = Objects.hashCode(key);
		Cell p = null, c = cell(slot(h), false);
		if (!c.used)
			return null;
		while (c.hash != h || !Objects.equals(key, readObject(c.key, KEY))) {
			if (c.next == -1)
				return null;
			p = c;
			c = cell(c.next, true);
		}
		prev[0] = p;
		return c;
	}

	void add(int hash, long key, long value) throws IOException {
		Cell t = cell(slot(hash), false), c = t;
		if (t.used) {
			c = new Cell();
			c.linked = true;
			c.at = heap.allocate(LINK);
			c.next = t.next;
			t.next = c.at;
			write(t);
		}
		c.used = true;
		c.hash = hash;
		c.key = key;
		c.value = value;
		write(c);
	}

	void rehash() throws IOException {
		List<Cell> all = new ArrayList<>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(heap.getInputStream(table), 1 << 16));
		byte[] b = new byte[CELL];
		for (long i = 0; i < capacity; i++) {
			in.readFully(b);
			for (Cell c = cell(b, table + i * CELL, false); c.used; c = cell(c.next, true)) {
				all.add(c);
				if (c.next == -1)
					break;
			}
		}
		for (Cell c : all) {
			if (c.linked)
				heap.free(c.at);
		}
		heap.free(table);
		newTable(capacity * 2 + 1);
		for (Cell c : all)
			add(c.hash, c.key, c.value);
	}

	@SuppressWarnings("unchecked")
	V value(long offset) throws IOException, ClassNotFoundException {
		return (V) readObject(offset, VALUE);
	}

	public int size() {
		return (int) size;
	}

	public boolean containsKey(Object key) {
		try {
			return find(key, new Cell[1]) != null;
		} catch (IOException | ClassNotFoundException e) {
			throw new DBHMException(e);
		}
	}

	public V get(Object key) {
		try {
			Cell c = find(key, new Cell[1]);
			return c == null ? null : value(c.value);
		} catch (IOException | ClassNotFoundException e) {
			throw new DBHMException(e);
		}
	}

	public V put(K key, V value) {
		try {
			Cell c = find(key, new Cell[1]);
			if (c != null) {
				V old = value(c.value);
				long was = c.value;
				c.value = writeObject(value, VALUE);
				write(c);
				freeObject(was, VALUE);
				return old;
			}
			add(Objects.hashCode(key), writeObject(key, KEY), writeObject(value, VALUE));
			if (++size > capacity * loadFactor)
				rehash();
			return null;
		} catch (IOException | ClassNotFoundException e) {
			throw new DBHMException(e);
		}
	}

	public V remove(Object key) {
		try {
			Cell[] prev = new Cell[1];
			Cell c = find(key, prev);
			if (c == null)
				return null;
			V old = value(c.value);
			if (c.linked) {
				prev[0].next = c.next;
				write(prev[0]);
				heap.free(c.at);
			} else if (c.next == -1) {
				Cell empty = new Cell();
				empty.at = c.at;
				write(empty);
			} else {
				Cell n = cell(c.next, true);
				n.at = c.at;
				n.linked = false;
				write(n);
				heap.free(c.next);
			}
			freeObject(c.key, KEY);
			freeObject(c.value, VALUE);
			size--;
			return old;
		} catch (IOException | ClassNotFoundException e) {
			throw new DBHMException(e);
		}
	}

	public void clear() {
		try {
			heap.clear();
			size = 0;
			newTable(initialCapacity);
		} catch (IOException e) {
			throw new DBHMException(e);
		}
	}

	/**
	 * Walks the table in order; a chain is read whole when its table cell is reached, so
	 * removing the entry last returned is safe.
	 */
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			public int size() {
				return (int) size;
			}

			public Iterator<Entry<K, V>> iterator() {
				return new Iterator<Entry<K, V>>() {
					final DataInputStream in = new DataInputStream(new BufferedInputStream(heap.getInputStream(table), 1 << 16));
					final ArrayDeque<Cell> chain = new ArrayDeque<>();
					final byte[] b = new byte[CELL];
					long i;
					K last;

					public boolean hasNext() {
						try {
							while (chain.isEmpty() && i < capacity) {
								in.readFully(b);
								for (Cell c = cell(b, table + i++ * CELL, false); c.used; c = cell(c.next, true)) {
									chain.add(c);
									if (c.next == -1)
										break;
								}
							}
							return !chain.isEmpty();
						} catch (IOException e) {
							throw new DBHMException(e);
						}
					}

					@SuppressWarnings("unchecked")
					public Entry<K, V> next() {
						if (!hasNext())
							throw new NoSuchElementException();
						Cell c = chain.poll();
						try {
							last = (K) readObject(c.key, KEY);
						} catch (IOException | ClassNotFoundException e) {
							throw new DBHMException(e);
						}
						return new DiskEntry(last, c.value);
					}

					public void remove() {
						AbstractDiskBackedHashMap.this.remove(last);
					}
				};
			}
		};
	}

	/** An entry whose value is read on first use. */
	final class DiskEntry implements Entry<K, V> {
		final K key;
		final long offset;
		V value;
		boolean read;

		DiskEntry(K key, long offset) {
			this.key = key;
			this.offset = offset;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			if (!read) {
				try {
					value = value(offset);
				} catch (IOException | ClassNotFoundException e) {
					throw new DBHMException(e);
				}
				read = true;
			}
			return value;
		}

		public V setValue(V v) {
			V old = getValue();
			put(key, v);
			value = v;
			return old;
		}

		public boolean equals(Object o) {
			return o instanceof Entry<?, ?> e && Objects.equals(key, e.getKey()) && Objects.equals(getValue(), e.getValue());
		}

		public int hashCode() {
			return Objects.hashCode(key) ^ Objects.hashCode(getValue());
		}
	}

	/** Serializes o and stores it in a heap block of its exact size. */
	protected long writeObject(Object o, int flags) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(o);
		oos.close();
		return store(out);
	}

	long store(ByteArrayOutputStream out) throws IOException {
		long offset = heap.allocate(out.size());
		out.writeTo(heap.getOutputStream(offset));
		return offset;
	}

	protected Object readObject(long offset, int flags) throws IOException, ClassNotFoundException {
		return readObject(new BufferedInputStream(heap.getInputStream(offset), 512), flags);
	}

	protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(in).readObject();
	}

	protected void freeObject(long offset, int flags) throws IOException {
		heap.free(offset);
	}
}
