/*
 * Pairs an identifier with a display description, read from the JSON keys "id" and "description".
 * Static helpers search such a list or project it into plain strings. The two index lookups and
 * descriptionFromId return the first exact, case-sensitive match. They return -1 or null when the
 * key is null or empty, when the list is null, or when nothing matches. allIds and allDescriptions
 * keep list order and return an empty list for null input.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class IdAndDescription {
    @Expose
    @SerializedName("id")
    private String identifier;
    @Expose
    @SerializedName("description")
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Example: "Sales" in [A:Admin, S:Sales, S2:Sales] gives 1, the first hit. Every element
     * checked must have a non-null description, because equals is called on it.
     */
    public static int indexOfIdWithDescription(String description, List<IdAndDescription> list) {
        int index = -1;

        if(description != null && !description.isEmpty() && list != null) {
            for(int i= 0; i < list.size(); i++) {
                if(list.get(i).getDescription().equals(description)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Same search as above, but on identifiers; every element checked must have a non-null
     * identifier.
     */
    public static int indexOfId(String id, List<IdAndDescription> list) {
        int index = -1;

        if(id != null && !id.isEmpty() && list != null) {
            for(int i= 0; i < list.size(); i++) {
                if(list.get(i).getIdentifier().equals(id)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * The result has the same length and order as the input, so position i here matches the index
     * returned by indexOfId; null identifiers are copied through as null.
     */
    public static List<String> allIds(List<IdAndDescription> list) {
        List<String> ids = new ArrayList<>();

        if(list != null) {
            for (IdAndDescription idAndDescription: list) {
                ids.add(idAndDescription.getIdentifier());
            }
        }

        return ids;
    }

    public static List<String> allDescriptions(List<IdAndDescription> list) {
        List<String> descriptions = new ArrayList<>();

        if(list != null) {
            for (IdAndDescription idAndDescription: list) {
                descriptions.add(idAndDescription.getDescription());
            }
        }

        return descriptions;
    }

    /**
     * Returns the description of the first element whose identifier matches, which may itself be
     * null.
     */
    public static String descriptionFromId(String id, List<IdAndDescription> list) {
        String description = null;

        if(id != null && !id.isEmpty() && list != null) {
            for (IdAndDescription idAndDescription: list) {
                if(idAndDescription.getIdentifier().equals(id)) {
                    description = idAndDescription.getDescription();
                    break;
                }
            }
        }

        return description;
    }
}
