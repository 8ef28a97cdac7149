package com.welmero.faithjournal;

import java.util.ArrayList;

public class HierarchyControl {
    // This class is used to control ambiguous destinations for an activity managed by the controller
    // Things like the back button make the functioning of a non-hierarchical app difficult to manage

    // This arraylist has strings attached to it to denote from where the user came to the current activity
    static ArrayList<String> activeBackStack = new ArrayList<String>();

    // This arraylist has GenericUser email addresses attached to it
    // It is used to persist the email addresses as the backcounter increments and decrements
    static ArrayList<String> genericUsers = new ArrayList<String>();

    // This array list has timestamps attached
    // It is similar to the above but it manages the timestamp of a detail view object
    static ArrayList<Long> detailViewTimeStamps = new ArrayList<Long>();

    // The string is the secondTierParent - the third or greater tier object would call the second tier para
    static String secondTierParent = "";

    public static void addToBackStack(String addition, String paraSecondTierParent)
    {
        // The stack is cleared only when one of these four root screens arrives as a new
        // second-tier parent. Any other value keeps both the stack and the stored parent.
        // paraSecondTierParent must not be null, since equals is called on it.
        if(secondTierParent != paraSecondTierParent && (paraSecondTierParent.equals("MainActivity") ||
                paraSecondTierParent.equals("MyCommunity") || paraSecondTierParent.equals("MyJournal") ||
                paraSecondTierParent.equals("Notifications")))
        {
            activeBackStack.clear();
            secondTierParent = paraSecondTierParent;
        }
        activeBackStack.add(addition);
    }

    /**
     * Pops only when the top entry matches removal. An empty stack or a different top leaves it
     * unchanged.
     */
    public static void checkAndRemoveFromBackStack(String removal)
    {
        if (activeBackStack.size() > 0)
            if(activeBackStack.get(activeBackStack.size()-1).equals(removal))
                activeBackStack.remove(activeBackStack.size()-1);
    }

    public static boolean checkBackStack(String removal)
    {
        if (activeBackStack.size() > 0)
            if(activeBackStack.get(activeBackStack.size()-1).equals(removal))
                return true;
        return false;
    }

    public static void addDetailViewTimeStamp(long timestamptime)
    {
        detailViewTimeStamps.add(timestamptime);
    }

    public static void addGenericUserEmail(String username)
    {
        genericUsers.add(username);
    }

    /**
     * Peeks without removing. Returns "none" when the stack is empty.
     */
    public static String getParentFromBackStack()
    {
        String parent = "none";
        if (activeBackStack.size() > 0) {
            parent = activeBackStack.get(activeBackStack.size()-1);
        }
        return parent;
    }

    /**
     * Pops the top entry and falls back to "MainActivity" when the stack is empty. A "DetailView"
     * or "GenericUser" entry also consumes the last saved timestamp or email. Each push of those
     * names needs a matching add call first, or get on the empty list throws.
     */
    public static String getDestinationFromBackStack()
    {
        String intendedDestination = "MainActivity";
        if (activeBackStack.size() > 0) {
            intendedDestination = activeBackStack.get(activeBackStack.size()-1);
            activeBackStack.remove(activeBackStack.size()-1);
        }

        if(intendedDestination == "DetailView")
        {
            DetailView.timestamptime = detailViewTimeStamps.get(detailViewTimeStamps.size()-1);
            detailViewTimeStamps.remove(detailViewTimeStamps.size()-1);
        }
        else if(intendedDestination == "GenericUser")
        {
            GenericUser.selectedUser = genericUsers.get(genericUsers.size()-1);
            genericUsers.remove(genericUsers.size()-1);
        }
        return intendedDestination;
    }

    public static String getCurrentSecondTierParent()
    {
        return secondTierParent;
    }

    /**
     * This must run before checkAndRemoveFromBackStack. Once origin is popped, the top no longer
     * shows whether a DetailView timestamp belongs to it.
     */
    public static String getDestinationFromBackStack(String origin)
    {
        if(checkBackStack(origin) && origin.equals("DetailView"))
            detailViewTimeStamps.remove(detailViewTimeStamps.size()-1);
        checkAndRemoveFromBackStack(origin);

        String intendedDestination = "MainActivity";
        if (activeBackStack.size() > 0) {
            intendedDestination = activeBackStack.get(activeBackStack.size()-1);
            activeBackStack.remove(activeBackStack.size()-1);
        }

        if(intendedDestination == "DetailView")
        {
            DetailView.timestamptime = detailViewTimeStamps.get(detailViewTimeStamps.size()-1);
            detailViewTimeStamps.remove(detailViewTimeStamps.size()-1);
        }
        else if(intendedDestination == "GenericUser")
        {
            GenericUser.selectedUser = genericUsers.get(genericUsers.size()-1);
            genericUsers.remove(genericUsers.size()-1);
        }
        return intendedDestination;
    }
}
