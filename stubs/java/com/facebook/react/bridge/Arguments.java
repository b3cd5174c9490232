/*
 * Stand-in for React Native's Arguments, whose maps and arrays are native: builds JavaOnlyMap and
 * JavaOnlyArray instead. The real class is left out of the unpacked React Native jar.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;

public class Arguments
{
  public static WritableMap createMap()
  {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray()
  {
    return new JavaOnlyArray();
  }

  public static WritableMap makeNativeMap(Bundle bundle)
  {
    return fromBundle(bundle);
  }

  public static WritableMap fromBundle(Bundle bundle)
  {
    WritableMap map = createMap();
    if (bundle == null)
    {
      return map;
    }
    for (String key : bundle.keySet())
    {
      Object value = bundle.get(key);
      if (value == null)
      {
        map.putNull(key);
      } else if (value instanceof String)
      {
        map.putString(key, (String) value);
      } else if (value instanceof Boolean)
      {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Number)
      {
        map.putDouble(key, ((Number) value).doubleValue());
      } else if (value instanceof Bundle)
      {
        map.putMap(key, fromBundle((Bundle) value));
      } else if (value instanceof List)
      {
        map.putArray(key, fromList((List) value));
      } else
      {
        // In this stub a Java array value falls through to this exception, whereas React Native's
        // fromBundle converts arrays.
        throw new IllegalArgumentException("Could not convert " + value.getClass());
      }
    }
    return map;
  }

  private static WritableArray fromList(List list)
  {
    WritableArray array = createArray();
    for (Object value : list)
    {
      if (value == null)
      {
        array.pushNull();
      } else if (value instanceof String)
      {
        array.pushString((String) value);
      } else if (value instanceof Boolean)
      {
        array.pushBoolean((Boolean) value);
      } else if (value instanceof Number)
      {
        array.pushDouble(((Number) value).doubleValue());
      } else if (value instanceof Bundle)
      {
        array.pushMap(fromBundle((Bundle) value));
      } else if (value instanceof List)
      {
        array.pushArray(fromList((List) value));
      } else
      {
        throw new IllegalArgumentException("Could not convert " + value.getClass());
      }
    }
    return array;
  }

  public static Bundle toBundle(ReadableMap readableMap)
  {
    if (readableMap == null)
    {
      return null;
    }
    Bundle bundle = new Bundle();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey())
    {
      String key = iterator.nextKey();
      switch (readableMap.getType(key))
      {
        case Null:
          bundle.putString(key, null);
          break;
        case Boolean:
          bundle.putBoolean(key, readableMap.getBoolean(key));
          break;
        case Number:
          bundle.putDouble(key, readableMap.getDouble(key));
          break;
        case String:
          bundle.putString(key, readableMap.getString(key));
          break;
        case Map:
          bundle.putBundle(key, toBundle(readableMap.getMap(key)));
          break;
        case Array:
          bundle.putSerializable(key, toList(readableMap.getArray(key)));
          break;
        default:
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }
    }
    return bundle;
  }

  private static java.util.ArrayList<Object> toList(ReadableArray array)
  {
    java.util.ArrayList<Object> list = new java.util.ArrayList<>();
    for (int i = 0; i < array.size(); i++)
    {
      switch (array.getType(i))
      {
        case Null:
          list.add(null);
          break;
        case Boolean:
          list.add(array.getBoolean(i));
          break;
        case Number:
          list.add(array.getDouble(i));
          break;
        case String:
          list.add(array.getString(i));
          break;
        case Map:
          list.add(toBundle(array.getMap(i)));
          break;
        case Array:
          list.add(toList(array.getArray(i)));
          break;
        default:
          throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
      }
    }
    return list;
  }
}
