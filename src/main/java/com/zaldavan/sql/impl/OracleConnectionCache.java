/*
 * Wraps an OracleConnectionCacheImpl configured from Properties and exposes it as a
 * ConnectionPool. The constructor reads db.url, db.username, db.password, oracle.scheme and
 * oracle.maxlimit, trimming each string and applying only the ones present. Connections come from
 * the cache and go back to it when closed through free.
 */
package com.zaldavan.sql.impl;

import com.zaldavan.sql.ConnectionPool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

/**
 * 提供有限的Oracle Connection 的 Cache
 */
public class OracleConnectionCache implements ConnectionPool {
	
  private String url;
  private String username;
  private String password;
  private String scheme;
  private int maxlimit;
  
  private OracleConnectionCacheImpl ods;
  
  public OracleConnectionCache(Properties props) throws IOException, SQLException {
	  
      //Get the connection settings
      url = props.getProperty("db.url");
      username = props.getProperty("db.username");
      password = props.getProperty("db.password");
      scheme =props.getProperty("oracle.scheme");
      
      // Stays 3 when oracle.maxlimit is absent or not an integer, since parseInt then throws and
      // the error is swallowed.
      maxlimit = 3;
      try{
      	  maxlimit = Integer.parseInt(props.getProperty("oracle.maxlimit"));
      }catch(Throwable t){}
      
    	ods = new OracleConnectionCacheImpl();
	
      //Set the URL
      if(url != null)
         ods.setURL(url.trim());		
         
      //Set the User
      if(username != null)
         ods.setUser(username.trim());		
 
      //Set the password
      if(password != null)
         ods.setPassword(password.trim());		
     
      //Set the maxlimit
      ods.setMaxLimit(maxlimit);
      
      // An unrecognised scheme name leaves the cache scheme unset.
      if(scheme != null){
      	  scheme = scheme.trim();
      	  // cache scheme codes: 1 dynamic, 3 fixed (return null), 2 fixed (wait)
      	  if(scheme.equalsIgnoreCase("dynamic"))
      	  	ods.setCacheScheme(1);
		else if(scheme.equalsIgnoreCase("fixed"))
			ods.setCacheScheme(3);		
		else if(scheme.equalsIgnoreCase("fixedwait")) 	  	
      		ods.setCacheScheme(2);
  	 }

  }
  
  	public Connection getConnection() throws SQLException{
		return ods.getConnection();
	}
 
 	public void free(Connection connection){
		// Closing is how a cached connection is handed back; failures are only printed.
		try{connection.close();}catch(Throwable t1){t1.printStackTrace(System.err);}
	}

	public void close(){
		try{
			ods.close(); 
		}catch(Throwable th){
			th.printStackTrace();
		}
	}
  
	public String toString(){
		// Reports the settings plus the live active and cached sizes, leaving out the password.
		return "OracleConnectionCache(URL: "+url+", user: "+username+", scheme: "+scheme+", maxlimit: "+maxlimit+"(actived:"+ods.getActiveSize()+", cached:"+ods.getCacheSize()+")";
	}

	protected void finalize() throws Throwable{
		close();
	}
  
}
