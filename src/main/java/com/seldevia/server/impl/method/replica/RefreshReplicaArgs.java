package com.seldevia.server.impl.method.replica;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;

/*
 * This class defines the valid (name, type) of arguments that
 * can be passed to the RefreshReplicaMethod java method.
 * 
 * It implements its own sanity checking logic on the arguments
 * that are passed.
 */
public class RefreshReplicaArgs extends DfStandardJobArguments
{
	/**
	 * Argument names as read from the method argument manager and printed by toString.
	 */
	private static final String OBJECT_ID = "object_id";
	private static final String DEEP = "deep";
	private static final String FORCE = "force";
	private static final String DOCBASE_NAME = "docbase_name";
    private static final String USER_NAME = "user";
		
   private IDfId replicaId; 
   private String docbaseName;
   private String userName;
   private boolean deep;
   private boolean force;
     
   /*
    * This class manages the actual parsing job of the input arguments
    */
   public RefreshReplicaArgs(DfMethodArgumentManager mam) throws DfMethodArgumentException, DfException
   {
	   // get the standard method arguments
	   super(mam);
	   
	   // Parse the remaining method-specific arguments.
	   // Also validate required parameters.
	   
	   docbaseName = mam.getString(DOCBASE_NAME);
	   
	   // docbase_name is required; a missing or empty value aborts construction with DfException.
	   if (docbaseName == null || docbaseName.length() == 0)
		   throw new DfException(" docbase_name cannot be null while refreshing replica ");
	   
	   // user is required and must be non-empty.
	   userName = mam.getString(USER_NAME);
	   
	   if (userName == null || userName.length() == 0)
		   throw new DfException(" user cannot be null while refreshing replica ");
	   
	   replicaId = mam.getId(OBJECT_ID);
	   
	   // object_id is required; the null ID is rejected.
	   if (replicaId == DfId.DF_NULLID)
		   throw new DfException(" object_id cannot be null while refreshing replica ");
	   
	   // deep is true when no deep argument is supplied, otherwise the supplied value.
	   deep = (mam.getBoolean(DEEP) == null) ? true : mam.getBoolean(DEEP).booleanValue();

	   // Same rule as deep: force is true when the argument is absent.
	   force = (mam.getBoolean(FORCE) == null) ? true : mam.getBoolean(FORCE).booleanValue();
   }
   
   /*
    * Returns a descriptive string containing all the parsed arguments
    */
   @Override
   public String toString()
   {
	   // Output looks like "object_id=<id>" lines, one per argument, after the standard arguments
	   // in parentheses.
	   String EOL = System.getProperty("line.separator");
	   StringBuffer sb = new StringBuffer();
	   sb.append("Refresh Replica Method Arguments:");
	   sb.append(EOL);
	   
	   sb.append("(");
	   sb.append(super.toString());
	   sb.append(")");
	   sb.append(EOL);
	   
	   sb.append(OBJECT_ID);
	   sb.append("=");
	   sb.append(replicaId);
	   sb.append(EOL);
	   
	   sb.append(DOCBASE_NAME);
	   sb.append("=");
	   sb.append(docbaseName);
	   sb.append(EOL);
	   
	   sb.append(USER_NAME);
	   sb.append("=");
	   sb.append(userName);
	   sb.append(EOL);
	   
	   sb.append(DEEP);
	   sb.append("=");
	   sb.append(deep);
	   sb.append(EOL);
	   
	   sb.append(FORCE);
	   sb.append("=");
	   sb.append(force);
	   sb.append(EOL);
	   
	   return sb.toString();
   }
   
   /*
    * Gets the object id for the replica object which needs to be refreshed
    * 
    * @return IDfId
    */
   public IDfId getReplicaId()
   {
	   return replicaId;
   }
   
   /*
    * Gets repository name.
    * 
    * @return String
    */
   @Override
   public String getDocbaseName()
   {
	   return docbaseName;
   }
   
   /*
    * Gets user name.
    * 
    * @return String
    */
   @Override
   public String getUserName()
   {
	   return userName;
   }
   
   /*
    * Gets the deep flag
    * 
    * @return boolean indicating the value of the deep flag
    */
   public boolean isDeep()
   {
	   return deep;
   }
   
   /*
    * Gets the force flag
    * 
    * @return boolean indicating the value of the force flag
    */
   public boolean isForce()
   {
	   return force;
   }
    
}
