/*
 * Holds a chat-style message with name, text and created time. It is built either locally from a
 * name and text, or from a JSON object. parseList maps a JSON array in order.
 */
package com.torvavel.kahani.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessage {
        public String name,message,created;
        /**
         * A locally built message has no creation time, so created is set to an empty string.
         */
        public UserMessage(String name, String message) {
            this.name = name;
            this.message = message;
            this.created = "";
        }
        public UserMessage(JSONObject obj){
            name = obj.optString("name");
            message = obj.optString("message");
            created = obj.optString("created");
        }

        public static List<UserMessage> parseList(JSONArray arr){
            List<UserMessage> msgList = new ArrayList<>();
            for (int i=0;i<arr.length();i++){
                // optJSONObject gives null for an element that is not an object, and that null is
                // passed to the JSON constructor.
                msgList.add(new UserMessage(arr.optJSONObject(i)));
            }
            return msgList;
        }
    }
