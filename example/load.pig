REGISTER target/simple-json-loader-1.0.jar;
people = LOAD 'example/people.json' USING com.oracle.pig.storage.SimpleJsonLoader('name', 'age', 'score');
DUMP people;
