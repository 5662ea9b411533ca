/*
 * Converts Java scalar values (enums, dates, strings, booleans, characters and numbers) to JSON
 * nodes and back. serialize branches on the raw class of the declared type and wraps the value in
 * a JsonNumber, JsonString or JsonBoolean. deserialize reverses this by casting the node to the
 * kind that the target class expects. Both methods read the enum-ordinal flag and the date pattern
 * from context.config, so a round trip needs the same settings on both sides.
 */
package com.lib.json.mapper;

import com.lib.json.JsonBoolean;
import com.lib.json.JsonException;
import com.lib.json.JsonNumber;
import com.lib.json.JsonString;
import com.lib.json.JsonValue;
import com.util.support.BeanUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrimitiveAdapter implements Serializer {
  /**
   * The adapter has no instance fields, so this single shared instance can serve every call.
   */
  public static final PrimitiveAdapter INSTANCE = new PrimitiveAdapter();

  @Override
  public JsonValue serialize(Object source, Type sourceType, SerializationContext context) {
    Class<?> sourceClassType = BeanUtils.toRawClass(sourceType);

    JsonValue result;
    if (Enum.class.isAssignableFrom(sourceClassType)) {
      Enum<?> enumValue = (Enum<?>) source;
      // Ordinal mode writes a position, so the second constant becomes 1 and deserialize reads it
      // back by index.
      if (context.config.useEnumOrdinal) {
        result = new JsonNumber(Integer.valueOf(enumValue.ordinal()));
      } else {
        result = new JsonString(enumValue.name());
      }

    } else if (Date.class.isAssignableFrom(sourceClassType)) {
      // A fresh SimpleDateFormat is built on each call because that class keeps mutable parsing
      // state and the shared instance may be used concurrently.
      result = new JsonString(new SimpleDateFormat(context.config.dateFormat).format((Date) source));

    } else if (sourceClassType == String.class) {
      result = new JsonString((String) source);

    } else if (sourceClassType == Boolean.class || sourceClassType == boolean.class) {
      result = new JsonBoolean(((Boolean) source).booleanValue());

    } else if (sourceClassType == Character.class || sourceClassType == char.class) {
      // A character becomes a one-character string, which deserialize reads back with charAt(0).
      result = new JsonString("" + source);

    } else {
      // Other Number subclasses, such as BigDecimal or Short, stay numeric; any remaining type is
      // written as its toString text.
      if (source instanceof Number) {
        result = new JsonNumber((Number) source);

      } else {
        //Default
        result = new JsonString("" + source);
      }
    }

    return result;
  }

  @Override
  public Object deserialize(JsonValue source, Type destinationType, SerializationContext context) {
    Object result;

    if (destinationType == null || destinationType == Object.class) {
      // With no target type, or Object, the wrapped value is returned as the JSON node holds it.
      result = source.getValue();

    } else {
      Class<?> destinationClassType = BeanUtils.toRawClass(destinationType);
      if (Enum.class.isAssignableFrom(destinationClassType)) {
        if (source instanceof JsonString) {
          // The string must match a constant name exactly, otherwise Enum.valueOf throws
          // IllegalArgumentException.
          result = Enum.valueOf((Class<Enum>) destinationClassType, ((JsonString) source).value);
        } else {
          // A numeric node is an ordinal index, so 1 picks the second constant and an out-of-range
          // index throws ArrayIndexOutOfBoundsException.
          result = destinationClassType.getEnumConstants()[((JsonNumber) source).value.intValue()];
        }

      } else if (Date.class.isAssignableFrom(destinationClassType)) {
        try {
          result = new SimpleDateFormat(context.config.dateFormat).parse(((JsonString) source).value);
        } catch (ParseException e) {
          // Parse failures surface as the library's JsonException rather than the checked
          // ParseException.
          throw new JsonException(e);
        }

      } else if (destinationClassType == String.class) {
        result = ((JsonString) source).value;

      } else if (destinationClassType == Boolean.class || destinationClassType == boolean.class) {
        result = ((JsonBoolean) source).value;

      } else if (destinationClassType == Character.class || destinationClassType == char.class) {
        // An empty string throws StringIndexOutOfBoundsException, and characters after the first
        // are dropped.
        result = ((JsonString) source).value.charAt(0);

      } else {//Numbers

        // Every remaining target is treated as numeric, so a non-number node fails this cast with
        // ClassCastException.
        Number sourceValue = ((JsonNumber) source).value;

        if (destinationClassType == Byte.class || destinationClassType == byte.class) {
          // Narrowing wraps silently: 300 becomes byteValue 44.
          result = sourceValue.byteValue();

        } else if (destinationClassType == Short.class || destinationClassType == short.class) {
          result = sourceValue.shortValue();

        } else if (destinationClassType == Integer.class || destinationClassType == int.class) {
          result = sourceValue.intValue();

        } else if (destinationClassType == Long.class || destinationClassType == long.class) {
          result = sourceValue.longValue();

        } else if (destinationClassType == Float.class || destinationClassType == float.class) {
          result = sourceValue.floatValue();

        } else if (destinationClassType == Double.class || destinationClassType == double.class) {
          result = sourceValue.doubleValue();

        } else if (destinationClassType == BigDecimal.class) {
          if (sourceValue instanceof BigDecimal) {
            result = sourceValue;
          } else {
            // Going through double loses digits for longs beyond 2^53.
            result = BigDecimal.valueOf(sourceValue.doubleValue());
          }

        } else if (destinationClassType == BigInteger.class) {
          if (sourceValue instanceof BigInteger) {
            result = sourceValue;
          } else {
            // longValue drops any fraction, so 2.7 becomes 2.
            result = BigInteger.valueOf(sourceValue.longValue());
          }

        } else {
          // Unsupported number type
          result = new Object();
        }
      }
    }

    return result;
  }

  @Override
  public boolean accepts(Class<?> type) {
    // null and Object are accepted so that deserialize's untyped path can be reached; Short and
    // other Number types pass through the Number.class check.
    return type == null
        || type.isPrimitive()

        || type == Boolean.class

        || type == Byte.class
        || type == Character.class
        || type == Integer.class
        || type == Long.class
        || type == Float.class
        || type == Double.class
        || type == String.class

        || Enum.class.isAssignableFrom(type)
        || Date.class.isAssignableFrom(type)
        || Number.class.isAssignableFrom(type)

        || type == Object.class
        ;
  }
}
