/*
 * Tests a Pig load function that turns each JSON line into a tuple of the requested keys. One test
 * runs a LOAD through a local PigServer and checks the tuples for blank lines, absent keys, type
 * mapping and an empty key list. The other drives the loader directly over a LineRecordReader
 * bound to a temporary file. It checks that bad JSON and an interrupted read both surface as
 * ExecException code 6018.
 */
package com.oracle.pig.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.Tuple;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleJsonLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String... lines) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  @Test
  public void pigLoadsOneTuplePerLineInKeyOrder() throws Exception {
    // The blank second line yields no tuple, so five lines give four tuples; the fourth object
    // lacks age and score, and the fifth has mismatched types.
    File f = write("{\"name\":\"ann\",\"age\":31,\"score\":4.5}", "",
        "{\"name\":\"bob\",\"age\":40,\"score\":null}", "{\"name\":\"cy\"}",
        "{\"name\":true,\"age\":3000000000,\"score\":{\"x\":[1]}}");
    PigServer pig = new PigServer(ExecType.LOCAL);
    pig.registerQuery("p = LOAD '" + f.toURI() + "' USING "
        + "com.oracle.pig.storage.SimpleJsonLoader('name','age','score');");
    Iterator<Tuple> it = pig.openIterator("p");
    assertEquals(Arrays.asList("ann", 31, 4.5), it.next().getAll());
    assertEquals(Arrays.asList("bob", 40, null), it.next().getAll());
    assertEquals(Arrays.asList("cy", null, null), it.next().getAll());
    // The boolean name comes back as text, 3000000000 exceeds the int range and so arrives as a
    // Long, and the nested object is returned as its JSON string.
    assertEquals(Arrays.asList("true", 3000000000L, "{\"x\":[1]}"), it.next().getAll());
    assertFalse(it.hasNext());
    pig.registerQuery("q = LOAD '" + f.toURI() + "' USING com.oracle.pig.storage.SimpleJsonLoader();");
    // With no key names, each tuple has zero fields.
    assertEquals(0, pig.openIterator("q").next().size());
  }

  private SimpleJsonLoader loader(File f, LineRecordReader reader) throws Exception {
    // The split runs from offset 0 to the file length, so the reader sees every line.
    reader.initialize(new FileSplit(new Path(f.toURI()), 0, f.length(), null),
        new TaskAttemptContextImpl(new Configuration(), new TaskAttemptID()));
    SimpleJsonLoader loader = new SimpleJsonLoader("a");
    loader.prepareToRead(reader, null);
    return loader;
  }

  // LineRecordReader.nextKeyValue does not declare InterruptedException, so it is thrown unchecked.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> boolean sneakyThrow(Throwable e) throws E {
    // The cast to E is erased at run time, so the checked exception escapes as is.
    throw (E) e;
  }

  @Test
  public void readErrorsFailWith6018() throws Exception {
    File f = write("not json");
    try {
      loader(f, new LineRecordReader()).getNext();
      fail();
    } catch (ExecException e) {
      assertEquals(6018, e.getErrorCode());
      assertTrue(e.getMessage().endsWith("Could not json-decode string: not json"));
    }
    try {
      loader(f, new LineRecordReader() {
        @Override public boolean nextKeyValue() {
          return SimpleJsonLoaderTest.<RuntimeException>sneakyThrow(new InterruptedException());
        }
      }).getNext();
      fail();
    } catch (ExecException e) {
      assertEquals(6018, e.getErrorCode());
    }
  }
}
