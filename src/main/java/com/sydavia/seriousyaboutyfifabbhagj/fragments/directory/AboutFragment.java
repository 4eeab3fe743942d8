/*
 * Shows a fixed About page as a list. It sets the directory activity's header (placeholder 0,
 * title "About", search bar hidden), builds heading-and-body entries in code, and binds them to
 * the list view through AboutAdapter.
 */
package com.sydavia.seriousyaboutyfifabbhagj.fragments.directory;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.AboutAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.BrowseAppsAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.model.About;

import java.util.ArrayList;

public class AboutFragment extends Fragment {
    private ListView listView;
    private BrowseAppsAdapter adapter;

    private Activity act;
    private View rootView;
    private SharedPreferences sharedPreferences;

    /**
     * Owned by the fragment, so it outlives each view. The adapter made in onCreateView wraps this
     * same list object.
     */
    private ArrayList<About> list = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_directory_about, container, false);
        // The activity is cast to MainDirectoryActivity below, so this fragment only works inside
        // that activity.
        act = getActivity();

        ((MainDirectoryActivity)act).setHeaderPlaceHolder(0);
        ((MainDirectoryActivity)act).setHeaderTitle("About");
        ((MainDirectoryActivity)act).hideSearchBar();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        // Entries display in the order they are added. Each About takes a heading, then a body,
        // and "\n" starts a new paragraph within the body. A view created again starts empty.
        list.clear();
        list.add(new About("The My Mobile App Directory", "The Directory is the perfect place to preview your app and review any changes you make to it before upgrading to a paid plan.\nOf course, you don't have to upgrade to a paid plan; you can always use your app in the Directory as your actual app – just let your customers know to find it and add it to their favourites list!"));

        list.add(new About("The Team Behind My Mobile App","My Mobile App is brought to you by the team at Example Studio in Australia. We have always had the mission of making apps easy and affordable for everyone – we hope you like My Mobile App and make a really great app for yourself or your business!"));

        list.add(new About("Upgrading","Upgrading can be done online via your Dashboard. You can upgrade to unlock unlimited Push Notifications, which you can send to anyone who has added your app to their favourites list.\nYou can also upgrade to one of our other plans that create for you a stand-alone brandedapp in the major app stores, also with unlimited Push Notification"));

        list.add(new About("Featured & Hot Lists","The My Mobile App Directory showcases a number of selected apps in its featured apps and hot apps lists. Featured apps are those identified by our team as being particularly stylish or impressive. Hot apps are apps in the Directory that are popular with Directory users; it's determined by how many people have added it to their favourites list."));

        list.add(new About("Issues with the Directory or your app","Something not quite right? Head online to our FAQs page and see if there's an article that can help. There is full email support for subscribers on the Silver plan and above."));

        listView = (ListView) rootView.findViewById(R.id.listview);
        // The adapter is a local built over the list as just filled. Changing the page's text
        // means editing the entries in this method.
        AboutAdapter adapter = new AboutAdapter(act, 0, list);
        listView.setAdapter(adapter);
        // The list is complete before the adapter is set, so all five entries show from the first
        // layout pass.
        return rootView;
    }
}
