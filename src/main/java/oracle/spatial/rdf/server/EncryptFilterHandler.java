/*
 * Builds Oracle SQL that hashes a filter argument. It reads the term value through
 * sem_apis.getV$StringVal, using five encoded fields of the first argument, and hashes it with
 * STANDARD_HASH using the algorithm passed as retType.
 */
package oracle.spatial.rdf.server;

import java.util.List;

public class EncryptFilterHandler implements FilterFuncHandler{
  public static final String MD5_FUNC = "MD5";
  public static final String SHA1_FUNC = "SHA1";
  public static final String SHA256_FUNC = "SHA256";
  public static final String SHA384_FUNC = "SHA384";
  public static final String SHA512_FUNC = "SHA512";

  public static final String HASH_OP = "STANDARD_HASH";
  

  private SQLGenContext ctx;

  public EncryptFilterHandler(SQLGenContext cxt){
     ctx = cxt;
  }

  /* args : 0- function name 1-5 <encoded_term_name>
   * retType : hash algorithm passed to STANDARD_HASH
   */
  public String genSQL(List<String[]> args, String retType, String modifier) 
      throws RDFException{

    String funcArg = "sem_apis.getV$StringVal("+args.get(0)[1]+", "+args.get(0)[2]+" ,"+args.get(0)[3]+","+
                    args.get(0)[4] + ", "  + args.get(0)[5]+ ")";
    // Values are unescaped only when the context requests it and the storage form is not UNESC;
    // the INSTR test skips the call for values without a backslash.
    if (ctx.unescapeStrFunc && !ctx.networkStorageForm.equals("UNESC"))
      funcArg = "(CASE WHEN INSTR(" + funcArg + ",'\\') > 0 THEN " + 
                              "SEM_APIS.unescape_rdf_term" + 
                              "(" + funcArg + QueryUtils.getMaxVcLenArg(ctx) + ") ELSE "+ funcArg + " END)";
    // NVL2 keeps a NULL value NULL instead of hashing it.
    String ret = "NVL2(" + funcArg + ", LOWER(" + HASH_OP + "(" + funcArg + ", '" + retType+ "')),NULL)";    
    return ret; 
  }

}
