/*
 * Reads named primitive fields from a Gson element and returns a default when the element is not
 * an object or the field is missing, JSON null, or not a primitive. All the public getters go
 * through getPrimitiveFieldElement and differ only in how they convert the value and what they
 * return when it is missing.
 */
package com.mirorio.mobile.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtils {
  public static String getString(JsonElement element, String name) {
    return getString(element, name, null);
  }

  public static String getString(JsonElement element, String name, String missing){
    JsonElement child = getPrimitiveFieldElement(element, name);
    if (child != null) {
      // Numbers and booleans are returned as their text, for example 5 becomes "5".
      return child.getAsString();
    }
    return missing;
  }

  public static int getInt(JsonElement element, String name){
    // A missing field gives 0, so 0 cannot be told apart from an absent field.
    return getInt(element, name, 0);
  }

  private static int getInt(JsonElement element, String name, Integer missing){
    JsonElement child = getPrimitiveFieldElement(element, name);
    if (child != null) {
      // A string that is not numeric, such as "x", throws NumberFormatException instead of
      // returning the default.
      return child.getAsInt();
    }
    return missing;
  }

  public static Boolean getBool(JsonElement element, String name){
    return getBool(element, name, false);
  }

  public static Boolean getBool(JsonElement element, String name, Boolean missing){
    JsonElement child = getPrimitiveFieldElement(element, name);
    if (child != null) {
      // Strings are parsed as booleans, so "TRUE" gives true while "1" or 1 gives false.
      return child.getAsBoolean();
    }
    return missing;
  }

  /**
   * Arrays and nested objects give null here, so callers fall back to their default value.
   */
  private static JsonElement getPrimitiveFieldElement(JsonElement element, String fieldName) {
    if (element != null && !element.isJsonNull() && element.isJsonObject()) {
      JsonObject jsonObject = element.getAsJsonObject();
      if (jsonObject != null && !jsonObject.isJsonNull()) {
        JsonElement child = jsonObject.get(fieldName);
        if (child != null && !child.isJsonNull()) {
          if (child.isJsonPrimitive()) {
            return child;
          }
        }
      }
    }
    return null;
  }
}
