/*
 * Extends the SyncML DM session so that stored credentials are decrypted as soon as the session is
 * built. Each constructor passes its arguments to DMSession unchanged and then calls
 * setDecryptedUserPassword, which works on the targetKey, sourceKey and transport fields inherited
 * from DMSession.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.Item;
import com.ibm.syncml4j.dm.DMSession;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.dm.UserInteraction;

/*
 * Custom class to add in decryption at init time.
 */

public class CustomDMSession extends DMSession
{
  private LogTracker log = OSGiAgentBundleActivator.log;
  

  public CustomDMSession( boolean isServer,
			       UserInteraction interaction,
			       Tree tree,
			       String sessionID)
  {
    super(isServer, interaction, tree, sessionID);

    log.log(LogTracker.DEBUG, "ENTRY");

    setDecryptedUserPassword();
    
    log.log(LogTracker.DEBUG, "EXIT");
  }

  public CustomDMSession( boolean isServer,
			       UserInteraction interaction,
			       Tree tree,
			       String sessionID,
			       int maxObjectSize,
			       Item[] items)
  {
    super(isServer, interaction, tree, sessionID, maxObjectSize, items);

    log.log(LogTracker.DEBUG, "ENTRY");

    setDecryptedUserPassword();
    
    log.log(LogTracker.DEBUG, "EXIT");
  }  

  //Set decrypted username and password to the data structure
  private void setDecryptedUserPassword()
  {
    log.log(LogTracker.DEBUG, "ENTRY");
    
    // The target credentials go to the transport as plain-text UserName and Password attributes,
    // while targetKey itself keeps its encrypted values.
    if (targetKey!= null) {
      transport.setAttribute("UserName", CipherUtils.Decrypt(targetKey.username));
      transport.setAttribute("Password", CipherUtils.Decrypt(targetKey.password));
    }
    else 
      log.log(LogTracker.DEBUG, "targtekey is null, no client userid and password to decrypt");
    
    // Source credentials are decrypted in place, overwriting the stored fields, so this must run
    // only once per session or they would be decrypted twice.
    if (sourceKey != null) {
      sourceKey.password = CipherUtils.Decrypt(sourceKey.password);
      sourceKey.username = CipherUtils.Decrypt(sourceKey.username);
    }
    else
      log.log(LogTracker.DEBUG, "sourceykey is null, no serverid and password to decrypt");

    log.log(LogTracker.DEBUG, "EXIT");      
  }
}
