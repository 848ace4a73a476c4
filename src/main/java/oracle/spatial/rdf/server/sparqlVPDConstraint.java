package oracle.spatial.rdf.server;

import java.sql.Array;
import java.sql.SQLException;

/**
 * One complex constraint of a VPD policy, as read from the policy's constraint table: the
 * resource (class or predicate) it applies to, its type ("C" class, "P" predicate), its name and
 * its instruction set. Entries 0-2 of instrSet are a header; after them come groups of four
 * entries {instruction, subject, predicate, object}.
 */
class sparqlVPDConstraint
{
  String resourceId;
  String constraintType;
  String constraintName;
  /**
   * Complete, it has 3 plus a multiple of 4 entries: 11 means the header and two groups.
   */
  String[] instrSet;

  sparqlVPDConstraint(String resourceId, String constraintType,
                      String constraintName, Array instrSet)
    throws SQLException
  {
    this.resourceId = resourceId;
    this.constraintType = constraintType;
    this.constraintName = constraintName;
    // The cast fails with ClassCastException unless the array's elements come back as a String
    // array.
    this.instrSet = (String[]) instrSet.getArray();
  }
}
