// Gson under the name the app uses: a(Object) gives the object's JSON.
package com.google.a;

public class e {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String a(Object object) {
        return gson.toJson(object);
    }
}
