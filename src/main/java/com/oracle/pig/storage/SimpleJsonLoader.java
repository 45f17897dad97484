/*
 * Loads text input into Pig by reading it line by line, parsing each non-blank line as JSON and
 * building one tuple per line with a field for each configured key, in the order given. Pig calls
 * setLocation to set the input paths and getInputFormat to read them as text. It calls
 * prepareToRead to hand over the line reader before getNext. getNext then skips blank lines and
 * passes the rest to parseJSONLine, which maps each key's JSON value to a Java value.
 */
package com.oracle.pig.storage;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.apache.pig.LoadFunc;
import org.apache.pig.PigException;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigFileInputFormat;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigTextInputFormat;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public class SimpleJsonLoader extends LoadFunc {
  /**
   * Stays null until prepareToRead stores the reader, so getNext must not run before it.
   */
  protected RecordReader in = null;
  
  /**
   * The order of these keys fixes the order of tuple fields; with the no-argument constructor it
   * stays empty and every tuple has zero fields.
   */
  private ArrayList<String> recordKeys = new ArrayList<String>();
  private ArrayList<Object> mProtoTuple = null;
  private TupleFactory mTupleFactory = TupleFactory.getInstance();
  private ObjectMapper mapper = new ObjectMapper();
  
  public SimpleJsonLoader() {
  }

  /**
   * Keys are kept in the order given, and a duplicate key yields the same value in two fields.
   */
  public SimpleJsonLoader(String... recordKeys) {
    this();
    this.recordKeys = new ArrayList<String>();
    for (String recordKey : recordKeys) {
        this.recordKeys.add(recordKey);
    }
  }
    
  @Override
  public InputFormat getInputFormat() throws IOException {
    return new PigTextInputFormat();
  }

  @Override
  public Tuple getNext() throws IOException {
    String line = null;
    try {
      // Returning null, either at end of input or on a null value, tells Pig there are no more
      // tuples.
      while (true) {
        boolean notDone = in.nextKeyValue();

        if (!notDone) {
          return null;
        }
 
        Text value = (Text) in.getCurrentValue();

        if (value == null) {
          return null;
        }

        line = value.toString();

        // A blank line is passed over and reading goes on with the next line.
        if (line.length() <= 0) continue;
        return parseJSONLine(line);
      }
    } catch (InterruptedException e) {
        // An interrupted read is rethrown as an ExecException with code 6018, the same code used
        // for parse failures.
        final int errCode = 6018;
        final String errMsg = "Error while reading input";
        throw new ExecException(errMsg, errCode,
                PigException.REMOTE_ENVIRONMENT, e);
    }
  }

  /**
   * With keys ("id", "name", "score") and the line {"id":7,"score":1.5}, the result is (7, null,
   * 1.5): the missing "name" becomes null.
   */
  protected Tuple parseJSONLine(String json) throws IOException {
      mProtoTuple = new ArrayList<Object>();
      try {
          JsonNode root = mapper.readTree(json);

          for (String key : recordKeys){
              JsonNode data = root.get(key);
              if (data == null) {
                  /** missing keys become null fields **/
                  mProtoTuple.add(null);
                  continue;
              }
              // isInt and isLong are tested before the floating-point checks, so whole numbers become
              // Integer or Long and fractional ones Double; a string takes getTextValue, and anything
              // else (a boolean, a bigger integer, an object or array) its JSON text.
              if (data.isInt())
                  mProtoTuple.add(new Integer(data.getIntValue()));
              else if (data.isLong())
                  mProtoTuple.add(new Long(data.getLongValue()));
              else if (data.isDouble() || data.isFloatingPointNumber())
                  mProtoTuple.add(new Double(data.getDoubleValue()));
              else if (data.isNull())
                  mProtoTuple.add(null);
              else
                  mProtoTuple.add(data.isTextual() ? data.getTextValue() : data.toString());
              // Prints the partly built field list to standard output once per key, so a line with
              // three keys prints three times.
              System.out.println("mProtoTuple:" + mProtoTuple.toString());
          }
          return mTupleFactory.newTuple(mProtoTuple);
      } catch (NumberFormatException nfe){
          // Jackson reports an integer too large for a long this way, and it is rethrown with the
          // offending line in the message.
          final int errCode = 6018;
          final String errMsg = "Error while reading input - Very big number exceeds the scale of long: "
                  + json;
          throw new ExecException(errMsg, errCode,
          PigException.REMOTE_ENVIRONMENT, nfe);
      } catch (JsonParseException jpe) {
        final int errCode = 6018;
        final String errMsg = "Error while reading input - Could not json-decode string: "
                + json;
        throw new ExecException(errMsg, errCode,
                PigException.REMOTE_ENVIRONMENT, jpe);
      }
  }

  @Override
  public void prepareToRead(RecordReader reader, PigSplit split) throws IOException {
    in = (LineRecordReader) reader;
  }

  @Override
  public void setLocation(String location, Job job) throws IOException {
     // The location string is passed through unchanged to set the job's input paths.
     PigFileInputFormat.setInputPaths(job, location);
  }
}
