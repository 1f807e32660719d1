/*
 * Shows the rows returned by DatabaseUtils.getImportantList in a two-line list and opens
 * PageActivity for a tapped row. The cursor is opened in onStart and closed in onStop, so the
 * adapter and click listener are built again on every start. On Android M and later a tap first
 * checks WRITE_EXTERNAL_STORAGE; if it is not granted the fragment only requests it (request code
 * 11) and opens nothing, so the user has to tap again after granting.
 */
package com.dalvevio.keepingquran.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.PageActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;

public class BookmarksFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_bookmarks, container , false);
        setUserVisibleHint(true);
        return v;
    }

    /**
     * Callers pass the row's _id cast to int, not its list position, and it travels to
     * PageActivity under the "postion" extra key, whose spelling any reader of the extra must
     * match.
     */
    private void openPage(View view, int position) {
        Toast.makeText(view.getContext(),position+"",Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(view.getContext(),PageActivity.class);
        intent.putExtra("postion", position);
        startActivity(intent);
    }

    /**
     * Owned by this fragment from onStart to onStop and read by the list adapter during that time.
     */
    private Cursor cursor;

    @Override
    public void onStart() {
        super.onStart();
        cursor= DatabaseUtils.getImportantList(DatabaseManager.getInstance().getDatabase());
        ListView listView =(ListView) getActivity().findViewById(R.id.fr_bookmark_list);
        // Column "_id" fills text1 and "name" fills text3; SimpleCursorAdapter needs the cursor to
        // contain an "_id" column.
        SimpleCursorAdapter adapter=new SimpleCursorAdapter(getActivity(), R.layout.simple_list_item_2, cursor, new String[]{"_id","name"}, new int[]{R.id.text1,R.id.text3},CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                LogUtil.error("FrBookMarks","id is "+id+"/postion is "+position);
                // Below M the permission is granted at install time, so the page opens directly.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck!= PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},11);
                    }else {
                        openPage(view,(int)id);
                    }
                }else {
                    openPage(view, (int) id);
                }
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the cursor opened in onStart; the next onStart queries a new one and sets a new
        // adapter.
        cursor.close();
    }
}
