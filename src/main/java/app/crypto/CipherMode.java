/*
 * Maps numeric cipher mode codes to the ECB, CBC, CFB and OFB mode names.
 */
package app.crypto;

public enum CipherMode {
    ECB("ECB","0"),
    CBC("CBC","1"),
    CFB("CFB","2"),
    OFB("OFB","3");
    
    private String code;
    private String name;
    CipherMode(String name, String code) {
          this.name = name;
          this.code = code;
     }

     public String getName() {
       return name;
     }
     public String getCode() {
         return code;
     }
     /**
      * Matches the decimal text of type against each code, so fromCode(0) is ECB and any unknown
      * number, such as 7, falls back to CBC.
      */
     public static CipherMode fromCode(int type){
    	 CipherMode[] cmds  = CipherMode.values();
    	 for (int i=0; i<cmds.length; i++) {
    		 CipherMode e = cmds[i];
    		 if(e.getCode().equals(String.valueOf(type)))
    			 return e;
    	 }
    	 return CBC;//default use CBC
     }    
}
