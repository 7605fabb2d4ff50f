/*
 * Turns Java-serialized byte arrays back into objects: a top-level ArrayList for SIP profiles,
 * call summaries and message summaries, or a single Config or UserPrefsSettings object. The three
 * read methods at the end each open an ObjectInputStream over the bytes and cast the one object
 * they read. The getters and count methods call them afresh every time, so no state is kept
 * between calls. The help-link methods instead take an already-read map and pick a single entry
 * from it.
 */
package co.norvelix.legacy;

import co.jalrizo.corelib.CallSummary;
import co.jalrizo.corelib.Config;
import co.jalrizo.corelib.MessageSummary;
import co.jalrizo.corelib.Profile;
import co.jalrizo.corelib.UserPrefsSettings;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class to read serialized objects into memory
 */
public class LegacyDB {

	public LegacyDB(){
		
		
	}
	

	/**
	 * Deserializes the whole list and returns the element at position, which must lie in 0 to
	 * size-1 and be a Profile; for a three-profile array, reading the count and then each index
	 * deserializes the bytes four times.
	 */
	public Object getSIPProfile(byte[] object, int position){
	
			ArrayList<Object> list = this.readSerializedObject(object);
			Profile profile = (Profile)list.get(position);
			
			return profile;
	}
	
	
	/**
	 * Returns the key of whichever entry HashMap iteration yields first, or an empty string for an
	 * empty map; with a one-entry map, this and getHelpLinkUrl return that entry's key and value.
	 */
	public String getHelpLinkTitle(Object object){
		
		String title = "";

    HashMap<String, String> map = (HashMap<String, String>)object;
    Set set = map.entrySet();
    Iterator i = set.iterator();

    while(i.hasNext()) {
         Map.Entry me = (Map.Entry)i.next();
         title = (String)me.getKey();
         break;
      }

			return title;
	}
	

	public String getHelpLinkUrl(Object object){
		
		String url = "";

		HashMap<String, String> map = (HashMap<String, String>)object;
		Set set = map.entrySet();
		Iterator i = set.iterator();
		while(i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			url = (String)me.getValue();
			break;
		}
		return url;
	}
	
	public Object getsummaries(byte[] object, int position){
		
		ArrayList<Object> list = this.readSerializedObject(object);
		CallSummary summaries = (CallSummary)list.get(position);
		
		return summaries;		
	}
	

	public Object getMessages(byte[] object, int position){

		ArrayList<Object> list = this.readSerializedObject(object);
		MessageSummary summaries = (MessageSummary)list.get(position);
		
		return summaries;		
	}
	
	
	public Config getConfig(byte[] object){
		
		return this.readSerializedConfig(object);		
	}
	
	
	public UserPrefsSettings getPreferences(byte[] object){
	
		return this.readSerializedPreferences(object);		
	}
	

	/**
	 * Counts every element of the top-level list without checking its type, so the three count
	 * methods give the same result for the same bytes.
	 */
	public int getsSIPProfileCount(byte[] object){
		
				ArrayList<Object> list = this.readSerializedObject(object);
				return list.size();
	}
	
	public int getsCallSummaryCount(byte[] object){

		ArrayList<Object> list = this.readSerializedObject(object);
		return list.size();
	}
	
	public int getsMessageSummaryCount(byte[] object){
		
		ArrayList<Object> list = this.readSerializedObject(object);
		return list.size();
	}
	
	
    public ArrayList<Object> readSerializedObject(byte[] object) {

        ArrayList<Object> deserializedObject = null;
        
        ByteArrayInputStream bytestream = new ByteArrayInputStream (object);
        ObjectInputStream objectinputstream = null; 

        try {
        	
            objectinputstream = new ObjectInputStream (bytestream);
        	// Any exception, including a wrong top-level type, prints a stack trace and leaves the
        	// result null.
        	deserializedObject = (ArrayList<Object>)objectinputstream.readObject();
        		
        } catch (Exception e) {

        	e.printStackTrace();
        	
        } finally {

            // If the ObjectInputStream constructor threw, the stream is still null, and the error
            // from close is swallowed by the empty catch.
            try {

            	objectinputstream.close();
                
            } catch (Exception ex) {
            	
            }
        }

        return deserializedObject;
    }
    
    
    
    public UserPrefsSettings readSerializedPreferences(byte[] object) {
		   	
    	UserPrefsSettings deserializedObject = null;
        
        ByteArrayInputStream bytestream = new ByteArrayInputStream (object);
        ObjectInputStream objectinputstream = null; 

        try {
        	
        	objectinputstream = new ObjectInputStream (bytestream);
        	deserializedObject = (UserPrefsSettings)objectinputstream.readObject();
        		
        } catch (Exception e) {
            
        	e.printStackTrace();
        	
        } finally {

            try {

            	objectinputstream.close();
                
            } catch (Exception ex) {
            	
            }
        }

      return deserializedObject;
    }
    
    
    public Config readSerializedConfig(byte[] object) {
	   	
    	Config deserializedObject = null;
        
        ByteArrayInputStream bytestream = new ByteArrayInputStream (object);
        ObjectInputStream objectinputstream = null; 

        try {
        	
        	objectinputstream = new ObjectInputStream (bytestream);
        	deserializedObject = (Config)objectinputstream.readObject();
        		
        } catch (Exception e) {
            
        	e.printStackTrace();
        	
        } finally {

            try {

            	objectinputstream.close();
                
            } catch (Exception ex) {
            	
            }
        }

      return deserializedObject;
    }
   
 
}
