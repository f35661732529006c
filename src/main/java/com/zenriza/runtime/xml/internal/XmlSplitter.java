package com.zenriza.runtime.xml.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Cuts an XML document into smaller standalone documents, read by several workers: each holds
 * nbPerChunk elements found at splitPath (element names from the root, "a/b"), inside copies of
 * their ancestors. The chunks are written in a temporary folder by a background thread and deleted
 * once read.
 */
public class XmlSplitter {

	private static final File END = new File(""); //$NON-NLS-1$

	private final InputStream in;
	private final XMLEventReader reader;
	private final String[] splitPath;
	private final int nbPerChunk;
	private final File tmpDir;
	private final BlockingQueue<File> chunks = new LinkedBlockingQueue<>();
	private final XMLEventFactory events = XMLEventFactory.newInstance();
	private final XMLOutputFactory outputs = XMLOutputFactory.newFactory();
	private volatile Exception error;
	private volatile boolean ended;

	public XmlSplitter(InputStream in, String splitPath, Integer nbPerChunk, File tmpDir) throws XMLStreamException, IOException {
		this.in = in;
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		this.reader = xif.createXMLEventReader(in);
		this.splitPath = splitPath.replaceAll("^/+", "").split("/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.nbPerChunk = nbPerChunk == null || nbPerChunk < 1 ? 1 : nbPerChunk;
		this.tmpDir = tmpDir;
		if (!tmpDir.exists() && !tmpDir.mkdirs()) {
			throw new IOException("Cannot create " + tmpDir); //$NON-NLS-1$
		}
	}

	/** Starts cutting in a background thread. */
	public void start() {
		Thread t = new Thread(this::split, Thread.currentThread().getName() + "|XmlSplitter"); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
	}

	/** The next chunk, waiting for it; null when there is no more. A failure of the cut is thrown here. */
	public InputStream take() throws InterruptedException, FileNotFoundException {
		if (ended) {
			return null;
		}
		File f = chunks.take();
		if (f == END) {
			ended = true;
			chunks.add(END);
			if (error != null) {
				throw new IllegalStateException(error);
			}
			return null;
		}
		return new FileInputStream(f) {
			@Override
			public void close() throws IOException {
				super.close();
				f.delete();
			}
		};
	}

	private void split() {
		Deque<StartElement> ancestors = new ArrayDeque<>();
		List<String> path = new ArrayList<>();
		XMLEventWriter w = null;
		OutputStream os = null;
		File chunk = null;
		int depthInside = 0;
		int count = 0;
		try {
			while (reader.hasNext()) {
				XMLEvent e = reader.nextEvent();
				if (depthInside > 0) {
					w.add(e);
					if (e.isStartElement()) {
						depthInside++;
					} else if (e.isEndElement() && --depthInside == 0 && ++count == nbPerChunk) {
						closeChunk(w, os, ancestors);
						chunks.put(chunk);
						w = null;
						count = 0;
					}
				} else if (e.isStartElement()) {
					path.add(e.asStartElement().getName().getLocalPart());
					if (path.equals(List.of(splitPath))) {
						path.remove(path.size() - 1);
						if (w == null) {
							chunk = File.createTempFile("split", ".xml", tmpDir); //$NON-NLS-1$ //$NON-NLS-2$
							os = new FileOutputStream(chunk);
							w = outputs.createXMLEventWriter(os, "UTF-8"); //$NON-NLS-1$
							w.add(events.createStartDocument("UTF-8", "1.0")); //$NON-NLS-1$ //$NON-NLS-2$
							for (StartElement a : ancestors) {
								w.add(a);
							}
						}
						w.add(e);
						depthInside = 1;
					} else {
						ancestors.addLast(e.asStartElement());
					}
				} else if (e.isEndElement()) {
					// a chunk never spans two parents
					if (w != null) {
						closeChunk(w, os, ancestors);
						chunks.put(chunk);
						w = null;
						count = 0;
					}
					path.remove(path.size() - 1);
					ancestors.removeLast();
				}
			}
			if (w != null) {
				closeChunk(w, os, ancestors);
				chunks.put(chunk);
			}
		} catch (Exception e) {
			error = e;
			if (w != null) {
				try {
					w.close();
				} catch (XMLStreamException x) {
					// the cut has already failed
				}
				try {
					os.close();
				} catch (IOException x) {
					// the cut has already failed
				}
				chunk.delete();
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to read
			}
			chunks.add(END);
		}
	}

	private void closeChunk(XMLEventWriter w, OutputStream os, Deque<StartElement> ancestors) throws XMLStreamException, IOException {
		for (var it = ancestors.descendingIterator(); it.hasNext();) {
			w.add(events.createEndElement(it.next().getName(), null));
		}
		w.add(events.createEndDocument());
		w.close();
		os.close();
	}
}
