/*
 * Tells the index agent to skip objects stored in one of the cabinets named in s_cabinetNames, and
 * to index all others. The first call maps those cabinet names to object ids through the object's
 * session. It caches them in a static map shared by every instance, which stays null until
 * populateCabinetsIfNeeded fills it.
 */
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.indexagent.DfCustomIndexFilterAction;
import com.seldevia.fc.indexagent.IDfCustomIndexFilter;

import java.util.HashMap;

public class defaultIndexFilterAction implements IDfCustomIndexFilter, IDfModule
{

  public defaultIndexFilterAction()
  {
  }


  @SuppressWarnings("deprecation")
  public DfCustomIndexFilterAction getCustomIndexAction(IDfPersistentObject dfPersistentObject_p) throws DfException
  {
    IDfSession s = dfPersistentObject_p.getSession();

    populateCabinetsIfNeeded(s);

    String strCabinetId = null;
    try
    {
      strCabinetId = dfPersistentObject_p.getString("i_cabinet_id");

    }
    catch(DfException ex)
    {
      // If i_cabinet_id cannot be read, the object is indexed.
      return DfCustomIndexFilterAction.INDEX;
    }

    Object skipCabinetName = s_cabinetIDs.get(strCabinetId);
    if (skipCabinetName != null)
    {
      return DfCustomIndexFilterAction.SKIP;
    }

    return DfCustomIndexFilterAction.INDEX;
  }


  /**
   * The map is built only while it is null and is assigned only after it is filled. A name with no
   * matching cabinet is left out, and if none match, every object is indexed.
   */
  private void populateCabinetsIfNeeded(IDfSession s_p) throws DfException

  {
    if (s_cabinetIDs == null)
    {
      HashMap cabinetIDs = new HashMap();

      for (int i = 0; i < s_cabinetNames.length; i++)
      {
        String cabinetName = s_cabinetNames[i];

        IDfPersistentObject obj = s_p.getObjectByQualification("dm_cabinet where object_name='" + cabinetName + "'");
        if (obj != null)
        {
          String strId = obj.getObjectId().getId();

          cabinetIDs.put(strId, cabinetName);
        }
      }
      s_cabinetIDs = cabinetIDs;
    }
  }


  private static String[] s_cabinetNames =
  {
    "Resources",
    "System",
    "Templates",
    "Temp"
  };


  private static HashMap s_cabinetIDs = null;


}
