package oracle.spatial.rdf.server;

import java.util.List;

//Interface of generator of oracle SQL for filter functions
public interface FilterFuncHandler{
  public static final String LOCAL_VAR ="LOCAL_VAR";
  public static final String NON_LOCAL_VAR ="NON_LOCAL_VAR";
  public static final String CONSTANT = "CONSTANT";
  public String genSQL(List<String[]> args, 
    String retType, String options) throws RDFException;

}
