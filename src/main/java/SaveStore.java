import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveStore 
{	
    /*private-instance variables*/
    private RecordStore store = null;
    
    /*public-instance methods*/
    
    /*
     * Open the named RecordStore
     * If storename does not exist, a new store of this name is created
     */
    public final void open(String storename)
    {
        try 
        {
          store = RecordStore.openRecordStore(storename, true);
          
          System.out.println("Open record store");
        }
        catch( Exception e ) 
        {
          e.printStackTrace();
        }
    }

    /*
     * Close the currently opened store
     */
    public final void close()
    {
        try 
        {
          store.closeRecordStore();
        }
        catch( Exception e ) 
        {
        } 	
    }

    /*
     * The method adds a record to the current opened store
     */
    public final void write( String str )
    {  	
      // Encoded with the platform default charset, the same one the String constructor in
      // read decodes with.
      byte[] rec = str.getBytes();

      try 
      {
        store.addRecord( rec, 0, rec.length );
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }

    /*
     * Read and display the contents of a record store.
     */
    public final Vector read()
    {
      byte[] 		rec = null; 
      String str = null;
      Vector vct= new Vector();		  
      System.out.println("Read records");
      try  
      {
        rec = new byte[5];

        for (int i= 1; i<= store.getNumRecords();i++) //recordstore index starts from 1
        { 
          System.out.println("Read records 1---");
          // The buffer starts at 5 bytes and only ever grows, so it always fits the largest record
          // seen so far.
          if ( store.getRecordSize(i) > rec.length ) 
          {
            rec = new byte[store.getRecordSize(i)];
          }

          // The buffer is reused and may still hold bytes from a longer earlier record, so only
          // the first len bytes form the string. For example, a 3-byte record read after a 7-byte
          // one yields 3 characters.
          int len = store.getRecord(i, rec, 0);        
          System.out.println("------------------------------");
          str = new String(rec,0,len);
          vct.addElement(str);
          System.out.println("Record " + i +" : " + str);
          System.out.println("------------------------------");
        }
      } 
      catch( Exception e )
      {
        e.printStackTrace();
      }

      // An empty store gives an empty vector. Records read before an exception are still returned.
      return vct;
    }
        
    /*
     * Delete the recordstore passed as a paramater
     */
    public static void reset( String storename )
    {
      String allstores[]= RecordStore.listRecordStores();

      // listRecordStores returns null when this suite owns no stores, so deletion is only
      // attempted when at least one exists.
      if ( allstores != null )           	
        try 
        {
          RecordStore.deleteRecordStore( storename );
        }
        catch( Exception e )
        {
        }  	
    }  
}
