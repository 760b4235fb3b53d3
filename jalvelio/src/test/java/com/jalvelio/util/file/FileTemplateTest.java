/*
 * Checks that FileTemplate.writeObject replaces a file's whole content in each of its three forms
 * (a serializable value, an ObjectOutputStream callback and a Writer callback), and that a failed
 * write keeps the old bytes. Both tests then list the temporary folder to show that no extra file
 * is left beside the target.
 */
package com.jalvelio.util.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTemplateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final FileTemplate template = new FileTemplate();

	/**
	 * Reads back the one serialized object that the template wrote, so it can be compared with the
	 * value passed in.
	 */
	private static Object read(File file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		}
	}

	@Test
	public void eachFormReplacesTheTarget() throws Exception {
		File target = folder.newFile("state.dat");
		// Seeding "old" first shows that each write replaces existing content instead of only
		// creating the file.
		Files.write(target.toPath(), "old".getBytes());

		template.writeObject(target, (Object) "first");
		assertEquals("first", read(target));
		template.writeObject(target, new ObjectOutputStreamCallback() {
			public void write(ObjectOutputStream out) throws Exception {
				out.writeObject("second");
			}
		});
		assertEquals("second", read(target));
		template.writeObject(target, new WriterCallback() {
			public void write(Writer writer) throws Exception {
				writer.write("third \u00e9");
			}
		});
		// The Writer form is read back as UTF-8, so the accented character must survive that
		// encoding.
		assertEquals("third \u00e9", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		assertEquals(1, folder.getRoot().list().length);
	}

	@Test
	public void failedWritesLeaveTheOldFileAndNoTempFile() throws Exception {
		File target = folder.newFile("state.dat");
		Files.write(target.toPath(), "old".getBytes());
		try {
			// A plain Object is not Serializable, so serialization throws
			// NotSerializableException, which is an IOException.
			template.writeObject(target, new Object());
			fail();
		} catch (IOException expected) {
		}
		try {
			template.writeObject(target, new WriterCallback() {
				public void write(Writer writer) throws Exception {
					writer.write("partial");
					// The callback's own exception is expected to reach the caller unwrapped,
					// after some text has already been written.
					throw new IllegalStateException("broken");
				}
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		assertArrayEquals("old".getBytes(), Files.readAllBytes(target.toPath()));
		assertArrayEquals(new String[] {"state.dat"}, folder.getRoot().list());
	}
}
