/*
 * Maps JSON to Java values in two ways: into instances of a given class by setting its public
 * fields through reflection, or into loose trees of HashMap and ArrayList. The String and
 * InputStream overloads each wrap the input in a JsonReader, call the JsonReader overload of the
 * same name, and close what they opened. On any exception they log it and return null. The
 * JsonReader overloads throw instead, expect the reader to sit at the start of an object or array,
 * and leave it just past that value. parseObject and parseList call each other for nested values
 * when deep is true, and parseMap and parseMapList call each other for all nesting.
 */
package cn.com.fenvabex.jee.android.util;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class JsonUtils {

    private static final String LOG_TAG = "JsonUtils";

    /**
     * Serializable holder for a success flag, false until set, and an error message; parseObject
     * fills both like any other public fields when the target class is or extends this one and the
     * JSON has keys named success and errMsg.
     */
    public static class JeeJsonObj implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean success = false;
        public String errMsg;
    }

    /**
     * Any failure, whether a null json, malformed text or a value the target class cannot take, is
     * logged and gives null instead of a partly filled object.
     */
    public static <T> T parseObject(Class<T> clazz, String json, boolean deep) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new CharArrayReader(json.toCharArray()));
            return parseObject(clazz, reader, deep);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            // Only the reader is closed, and a failure while closing is ignored so that it cannot
            // replace the returned value.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 and always closes it, so the caller cannot read from it
     * afterwards.
     */
    public static <T> T parseObject(Class<T> clazz, InputStream in, boolean deep) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(in, "utf-8"));
            return parseObject(clazz, reader, deep);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            // The stream is closed on its own as well, so it is released even when the reader was
            // never built.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Needs a public no-argument constructor for clazz. JSON keys are matched to public fields by
     * exact name through getField, which also finds inherited public fields. Keys without a
     * matching field, and values that cannot be stored, are skipped, so those fields keep their
     * defaults.
     */
    public static <T> T parseObject(Class<T> clazz, JsonReader reader, boolean deep) throws Exception {
        T t = clazz.newInstance();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            try {
                // getField throws NoSuchFieldException for an unknown key, and the catch below
                // then consumes that key's value so the loop stays aligned on the next name.
                Field f = clazz.getField(fieldName);
                Class<?> fieldClazz = f.getType();

                // For a primitive field, set(null) throws before nextNull runs, so the catch
                // consumes the null and the field keeps its default, for example 0 for an int.
                if (reader.peek() == JsonToken.NULL) {
                    f.set(t, null);
                    reader.nextNull();
                } else if (fieldClazz.equals(String.class)) {
                    // String 类型，需要处理布尔类型，特殊处理
                    if (reader.peek() == JsonToken.BOOLEAN) {
                        // A JSON true stored in a String field becomes "true". Numbers go through
                        // nextString below and keep their literal text, so 12 becomes "12".
                        f.set(t, "" + reader.nextBoolean());
                    } else {
                        f.set(t, reader.nextString());
                    }
                } else if (fieldClazz.equals(int.class) || fieldClazz.equals(Integer.class)) {
                    f.set(t, reader.nextInt());
                } else if (fieldClazz.equals(double.class) || fieldClazz.equals(Double.class)) {
                    f.set(t, reader.nextDouble());
                } else if (fieldClazz.equals(float.class) || fieldClazz.equals(Float.class)) {
                    // Floats are read as text and parsed with Float.valueOf, so a JSON 1.5 becomes
                    // 1.5f.
                    f.set(t, Float.valueOf(reader.nextString()));
                } else if (fieldClazz.equals(boolean.class) || fieldClazz.equals(Boolean.class)) {
                    f.set(t, reader.nextBoolean());
                } else if (fieldClazz.equals(long.class) || fieldClazz.equals(Long.class)) {
                    f.set(t, reader.nextLong());
                } else {
                    if (deep) {
                        // True when the field is declared as List or a supertype of List. The
                        // element class is taken from the field's generic argument, so a List<Foo>
                        // field has its elements read as Foo through parseList.
                        if (fieldClazz.isAssignableFrom(List.class)) {
                            ParameterizedType pt = (ParameterizedType) f.getGenericType();
                            if (pt != null) {
                                f.set(t, parseList((Class<?>) pt.getActualTypeArguments()[0], reader, deep));
                            }
                        } else {
                            // A nested object is read recursively with the same deep flag. If the
                            // JSON value is not an object, beginObject throws, the catch skips the
                            // value, and the field stays unset.
                            f.set(t, parseObject(fieldClazz, reader, deep));
                        }
                    } else {
                        // When deep is false, every nested object and array is skipped whole, so
                        // only scalar fields are filled.
                        reader.skipValue();
                    }
                }
            } catch (Exception e) {
                // unknown field or unreadable value: skip it
                reader.skipValue();
            }
        }
        // Consuming the closing brace here lets a calling parseObject or parseList carry on with
        // its next name or element.
        reader.endObject();
        return t;
    }

    /**
     * Same failure contract as the String parseObject: errors are logged and give null.
     */
    public static <T> List<T> parseList(Class<T> clazz, String json, boolean deep) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new CharArrayReader(json.toCharArray()));
            return parseList(clazz, reader, deep);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 and closes both the reader and the stream, as the stream
     * parseObject does.
     */
    public static <T> List<T> parseList(Class<T> clazz, InputStream in, boolean deep) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(in, "utf-8"));
            return parseList(clazz, reader, deep);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The first element decides the mode. If it is an object, objects are parsed as clazz and other
     * elements skipped. Otherwise each is read as clazz's scalar type, and nulls and element types
     * not listed are skipped, so the list can be shorter than the array. An empty array yields an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> parseList(Class<T> clazz, JsonReader reader, boolean deep) throws Exception {
        List<T> list = new ArrayList<T>();
        reader.beginArray();
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.BEGIN_OBJECT)
                    list.add(parseObject(clazz, reader, deep));
                else
                    reader.skipValue();
            }
        } else {
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (clazz.equals(String.class)) {
                    if (reader.peek() == JsonToken.BOOLEAN) {
                        list.add((T) ("" + reader.nextBoolean()));
                    } else {
                        list.add((T) reader.nextString());
                    }
                } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
                    // Values are boxed explicitly, so the unchecked cast to T holds. With clazz
                    // int.class the list really holds Integer values, and the JSON [1, null, 2]
                    // gives [1, 2].
                    list.add((T) Integer.valueOf(reader.nextInt()));
                } else if (clazz.equals(double.class) || clazz.equals(Double.class)) {
                    list.add((T) Double.valueOf(reader.nextDouble()));
                } else if (clazz.equals(float.class) || clazz.equals(Float.class)) {
                    // Each float element is parsed from its text, as for float fields in
                    // parseObject.
                    list.add((T) Float.valueOf(reader.nextString()));
                } else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)) {
                    list.add((T) Boolean.valueOf(reader.nextBoolean()));
                } else if (clazz.equals(long.class) || clazz.equals(Long.class)) {
                    list.add((T) Long.valueOf(reader.nextLong()));
                } else {
                    reader.skipValue();
                }
            }
        }
        // Consumes the closing bracket, so a parseObject that called this method can read the next
        // field name.
        reader.endArray();
        return list;
    }

    /**
     * Errors are logged and give null, as in the other String overloads.
     */
    public static Map<String, Object> parseMap(String json) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new CharArrayReader(json.toCharArray()));
            return parseMap(reader);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Closes the stream first and then the reader, so the stream is released even when the reader
     * was never built.
     */
    public static Map<String, Object> parseMap(InputStream in) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(in, "utf-8"));
            return parseMap(reader);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns a HashMap, so key order is not kept, and a repeated key keeps its last value.
     * Booleans, numbers and strings become boxed values, objects become nested maps and arrays
     * become lists from parseMapList.
     */
    public static Map<String, Object> parseMap(JsonReader reader) throws IOException {
        HashMap<String, Object> values = new HashMap<String, Object>();
        reader.beginObject();

        while (reader.hasNext()) {
            String propName = reader.nextName();
            JsonToken token = reader.peek();

            if (token == JsonToken.BOOLEAN) {
                values.put(propName, reader.nextBoolean());
            } else if (token == JsonToken.NUMBER) {
                // The number is read as text so integral and decimal values can be told apart:
                // "42" gives Integer 42, "3000000000" gives Long, "1.5" and "1e5" give Double.
                String number = reader.nextString();
                // An integral literal outside the long range, such as 10000000000000000000, makes
                // Long.valueOf throw NumberFormatException. That exception leaves this method, and
                // the wrapper overloads log it and return null.
                if (number.indexOf('.') == -1 && number.indexOf('e') == -1 && number.indexOf('E') == -1) {
                    Long value = Long.valueOf(number);
                    // keep as Long when it does not fit into an int
                    if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
                        values.put(propName, value);
                    } else {
                        values.put(propName, value.intValue());
                    }
                } else {
                    values.put(propName, Double.valueOf(number));
                }
            } else if (token == JsonToken.STRING) {
                values.put(propName, reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT) {
                // Nested objects become nested maps of the same shape.
                values.put(propName, parseMap(reader));
            } else if (token == JsonToken.BEGIN_ARRAY) {
                values.put(propName, parseMapList(reader));
            } else {
                // JSON null lands here and is skipped, so the key is absent from the map instead
                // of being mapped to null.
                reader.skipValue();
            }
        }
        reader.endObject();
        return values;
    }

    /**
     * Errors are logged and give null, as in the other String overloads.
     */
    public static List<Object> parseMapList(String json) {

        JsonReader reader = null;
        try {
            reader = new JsonReader(new CharArrayReader(json.toCharArray()));
            return parseMapList(reader);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The stream is closed before the reader, as in the stream parseMap.
     */
    public static List<Object> parseMapList(InputStream in) {

        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(in, "utf-8"));
            return parseMapList(reader);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * If the first element is an object, every object is read as a Map and other elements are
     * skipped. Otherwise each element is read by the first element's token type, nulls are skipped,
     * and numbers here are always Double, unlike in parseMap. An empty array yields an empty list.
     */
    public static List<Object> parseMapList(JsonReader reader) throws IOException {
        List<Object> values = new ArrayList<Object>();
        reader.beginArray();
        // The first element's token is kept and used for every later element. With ["a", 1] both
        // become strings, "a" and "1", because nextString also returns number text.
        JsonToken token = reader.peek();

        if (token == JsonToken.BEGIN_OBJECT) {
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.BEGIN_OBJECT)
                    values.add(parseMap(reader));
                else
                    reader.skipValue();
            }
        } else {
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (token == JsonToken.BOOLEAN) {
                    values.add(reader.nextBoolean());
                } else if (token == JsonToken.NUMBER) {
                    // [1, 2] gives Double 1.0 and 2.0, whereas parseMap would give Integer values
                    // for the same numbers.
                    values.add(reader.nextDouble());
                } else if (token == JsonToken.STRING) {
                    values.add(reader.nextString());
                } else if (token == JsonToken.BEGIN_OBJECT) {
                    values.add(parseMap(reader));
                } else if (token == JsonToken.BEGIN_ARRAY) {
                    // Arrays of arrays are read recursively, so [[1], [2]] gives a list holding
                    // two one-element lists of Double.
                    values.add(parseMapList(reader));
                } else {
                    reader.skipValue();
                }
            }
        }
        // Consuming the closing bracket returns a calling parseMap to its next property name.
        reader.endArray();
        return values;
    }
}
