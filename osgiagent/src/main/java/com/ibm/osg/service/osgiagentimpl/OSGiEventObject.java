/*
 * Pairs an event source with a message, which toString returns instead of the default text.
 */
package com.ibm.osg.service.osgiagentimpl;

import java.util.EventObject;

public class OSGiEventObject
      extends EventObject
   {
   private String message ;
   
   OSGiEventObject(Object source, String msg)
      {
      // EventObject throws IllegalArgumentException here if source is null.
      super(source) ;
      message = msg  ;
      }
      
   public String
      toString()
         {
         return message ;
         }  
   }
