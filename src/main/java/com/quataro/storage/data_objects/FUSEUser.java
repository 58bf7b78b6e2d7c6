/*
 * Abstract user record whose subclasses supply storage for each field; this class adds the shared
 * logic on top of those accessors. toFusePString writes the fields as "\r"-separated name=value
 * pairs, and handleFusePRegistration reads such a string back through the setters. Every key that
 * toFusePString writes is one that handleFusePRegistration maps to a setter, so a user's fields
 * round-trip, except sex, which is read but never written. Unknown keys land in the property map
 * through setProperty. The user name doubles as the cache key, and getUserById and getUserWithName
 * leave lookup to the storage-specific subclass.
 */
package com.quataro.storage.data_objects;

import com.quataro.Log;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.FUSEDataObject;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Most FUSE services require an identified user,
 * so this interface defines the input data required
 * from the external interface for the user.
 */
public abstract class FUSEUser implements FUSEDataObject, Serializable {
	
	public abstract long getId();
	public abstract String getName();
	public abstract String getRealFirstName();
	public abstract String getRealLastName();
	public abstract int getAge();
	public abstract String getSex();
	public abstract String getPassword();
	public abstract String getFigure();
	public abstract String getProperty(String key);
	public abstract String getEmail();
	public abstract String getPhoneNumber();
	public abstract String getAddress();
	public abstract String getZipCode();
	public abstract String getPostLocation();
	public abstract String getCustomData();
	
	/** 
	 * Returns the real name as "first last". 
	 */
	public String getRealName()
	{
		// A missing part is concatenated as "null", so a user with only a first name "Ann" gives
		// "Ann null".
		return getRealFirstName()+" "+getRealLastName();
	}

	public abstract boolean isFemale();
	public abstract boolean isMale();
	
	/** 
	 * Sets the real name in the common "first last" order.
	 */
	public abstract void setRealName(String first, String last);
	
	public abstract void setProperty(String key, String val);
	public abstract void removeProperty(String key);	
	
	public abstract void setAge(int age);
	
	public abstract void setCustomData(String data);
	public abstract void setSex(boolean male);
	public abstract void setName(String name);
	public abstract void setPassword(String password);
	public abstract void setFigure(String figure);
	public abstract void setEmail(String email);
	public abstract void setPhoneNumber(String number);
	public abstract void setAddress(String address);
	
	public String getType()
	{
		return "FUSEUser";
	}
	
	/**
	 * The name serves as the cache key, so two users with the same name share one key.
	 */
	public String getCacheKey()
	{
		return getName();
	}
	
	public abstract void setZipCode(String code);
	public abstract void setPostLocation(String loc);
	public abstract void setRealFirstName(String first);
	public abstract void setRealLastName(String last);
	
	/**
	 * Returns a String representation of the user data in
	 * FUSEP format. This means the fields are separated by
	 * <code>\r</code> and represented as <code>name=value</code>.
	 */
	public String toFusePString()
	{
		// The keys written here are the ones handleFusePRegistration parses; renaming one breaks
		// reading it back.
		StringBuffer sb = new StringBuffer(400);
		sb.append("name="+getName());
		sb.append("\rpassword="+getPassword());
		sb.append("\remail="+getEmail());
		try
		{
			// If an implementation throws NumberFormatException from getAge, the age pair is left
			// out and the rest of the string is still built.
			sb.append("\rage="+getAge());
		}
		catch(NumberFormatException e) {}
		sb.append("\rfirstName="+getRealFirstName());
		sb.append("\rlastName="+getRealLastName());
		sb.append("\rfigure="+getFigure());
		sb.append("\raddress="+getAddress());
		sb.append("\rzipcode="+getZipCode());
		sb.append("\rphoneNumber="+getPhoneNumber());
		sb.append("\rpostLocation="+getPostLocation());
		sb.append("\rcustomData="+getCustomData());
		return sb.toString();
	}

	/**
	 * Sets the data of this object to the data contained
	 * in the FUSEP multivalue string.
	 */
	public void handleFusePRegistration(String fuserP)
	{
		// Pairs are split on "\r" only, so a value that itself contains "\r" is cut in two.
		StringTokenizer st = new StringTokenizer(fuserP, "\r");
		while(st.hasMoreTokens())
		{
			String nv = st.nextToken();
			int eq = nv.indexOf("=");
			// Skips tokens with no "=" (eq is -1) and tokens with an empty name (eq is 0).
			if(eq<1) continue;
			String name = nv.substring(0, eq);
			// Only the first "=" separates, so "foo=a=b" sets property "foo" to "a=b".
			String value = nv.substring(eq+1);
			
			// Prints only the key, since the value may be a password.
			System.out.println(name+"*=*"); // the value may be a password
			try
			{
				// Any setter failure is logged and parsing continues with the next pair; for
				// example "name=bob\rage=x" sets the name, then logs the NumberFormatException
				// from "x".
				if(name.equals("name"))
					setName(value);
				else if(name.equals("password"))
					setPassword(value);
				else if(name.equals("customData"))
					this.setCustomData(value);
				else if(name.equals("age"))
					setAge(Integer.parseInt(value));
				else if(name.equals("email"))
					setEmail(value);
				else if(name.equals("firstName"))
					setRealFirstName(value);
				else if(name.equals("lastName"))
					setRealLastName(value);
				else if(name.equals("figure"))
					setFigure(value);
				else if(name.equals("sex"))
					setSex(value.equals("Male"));
				else if(name.equals("address"))
					setAddress(value);
				else if(name.equals("zipcode"))
					setZipCode(value);
				else if(name.equals("postLocation"))
					setPostLocation(value);
				else if(name.equals("phoneNumber"))
					setPhoneNumber(value);
				else setProperty(name, value);
			}
			catch(Exception e) { Log.error(e); }
		}
	}	
	
	public abstract FUSEUser getUserById(long id) throws DatabaseException;
	public abstract FUSEUser getUserWithName(String name) throws DatabaseException;
	
	public String toString()
	{
		return "User of name="+getName()+"; implementation="+this.getClass().getName();
	}
}
