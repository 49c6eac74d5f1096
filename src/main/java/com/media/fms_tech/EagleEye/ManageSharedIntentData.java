/*
 * Stores and reads typed key/value data in a SharedPreferences file named after a given class's
 * simple name, opened through EagleEyeApplication's application context. updateSharedData converts
 * each Pair's text to int, String or boolean according to its declared type and commits
 * synchronously. getValueInShared reads back int or String values and reports problems by throwing
 * SharedException whose message is a StatesOfShared code. A file with no entries gives
 * NO_SHARED_FOUND, and a key that returns its default gives NO_KEY_FOUND.
 */
package com.media.fms_tech.EagleEye;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ManageSharedIntentData {

    private SharedPreferences sharedPreferences;

    private static Map<String, Pair> map;

    /**
     * The file name is only the simple class name, so two classes with the same simple name share
     * one file.
     */
    private static SharedPreferences getSharedPreferences(Class<?> cl){
        return EagleEyeApplication.getAppContext().getSharedPreferences(cl.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static boolean isThereSharedPreference(SharedPreferences sharedPreferences){
        // An empty map means nothing has ever been written to this file.
        return sharedPreferences.getAll().size()>0;
    }

    /**
     * Keys already in the file but absent from the map are kept; entries whose type is not int,
     * String or boolean are skipped without error.
     */
    public static void updateSharedData(Class<?> cl, Map<String, Pair> map){

        SharedPreferences.Editor editor = getSharedPreferences(cl).edit();
        Object [] keySet = map.keySet().toArray();

        for(Object key:keySet)
           putValueAccordingToItsType(editor,String.valueOf(key),map.get(key));

        // commit blocks until the write is done, so a read right after this call sees the new
        // values.
        editor.commit();
    }

    /**
     * Only int and String can be read back. Any other return type, boolean included, throws
     * NOT_SUPPORTED_TYPE. The result comes typed as the requested class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValueInShared(Class<?> cl, String requestedKey, Class<T> returnType)throws SharedException {

        SharedPreferences sharedPreferences = getSharedPreferences(cl);

        if(!isThereSharedPreference(sharedPreferences))
            throw new SharedException(StatesOfShared.NO_SHARED_FOUND);

        else{
            if(returnType==int.class){

                int value = getIntOfKeyParameter(sharedPreferences,requestedKey);
                // -255 is the default for a missing key, so a genuinely stored -255 is also
                // reported as NO_KEY_FOUND.
                if(value==-255)throw new SharedException(StatesOfShared.NO_KEY_FOUND);
                return (T) Integer.valueOf(value);
            }

            else if(returnType==String.class){
                String value = getStringOfKeyParameter(sharedPreferences,requestedKey);
                // A stored empty string cannot be told apart from a missing key and is reported as
                // NO_KEY_FOUND.
                if(value.isEmpty())throw new SharedException(StatesOfShared.NO_KEY_FOUND);
                return (T) value;
            }

            throw new SharedException(StatesOfShared.NOT_SUPPORTED_TYPE);
        }
    }

    private static int getIntOfKeyParameter(SharedPreferences sharedPreferences, String requestedKey){
        return sharedPreferences.getInt(requestedKey,-255);
    }

    private static String getStringOfKeyParameter(SharedPreferences sharedPreferences,String requestedKey){
        return sharedPreferences.getString(requestedKey,"");
    }

    private static void putValueAccordingToItsType(SharedPreferences.Editor editor, String key, Pair pair){

        if(pair.type==int.class) {
            // A value that is not a number, such as "12a", throws NumberFormatException here,
            // ending the whole update before commit.
            int i = Integer.parseInt(pair.value);
            editor.putInt(key,i);
        }
        else if(pair.type==String.class)
            editor.putString(key,pair.value);
        else if(pair.type==boolean.class){
            // parseBoolean yields true only for "true" in any letter case; any other text stores
            // false.
            Boolean isTrue = Boolean.parseBoolean(pair.value);
            editor.putBoolean(key,isTrue);
        }
    }

    public static class SharedException extends Exception{

        public SharedException(String uce) {
            super(uce);
        }
    }

    /**
     * Holds a value as text plus the class that decides how it is stored; int.class, String.class
     * and boolean.class are the recognized types.
     */
    public static class Pair<T>{
        private String value;
        private Class<?> type;

        public Pair(String value, Class<?> type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * These codes become the SharedException message, so getMessage returns one of them.
     */
    public static class StatesOfShared{

        public static final String UN_KNOWN_ERROR = "3";
        public static final String NO_KEY_FOUND = "2";
        public static final String NO_SHARED_FOUND = "1";
        public static final String NOT_SUPPORTED_TYPE = "4";

    }

}
