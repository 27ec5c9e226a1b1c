package com.EvteLin.bustimeLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists the saved stops, which are kept as a Gson-serialised MapWrapper in the "saved" preferences
 * file under the key "saved". Each map key is a display name, and the contextual action bar offers
 * rename and delete.
 */
public class SavedFragment extends Fragment {

    private HashMap resultMap;
    SharedPreferences preferences;
    String saved;
    Gson gson;
    MapWrapper wrapper;
    SavedAdapter adapter;
    List<SavedItem> savedItems;
    private ActionMode mActionMode;
    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_saved, container, false);
        initListView(fragmentView);
        return fragmentView;


    }

    private void initListView(View rootView) {
        final ListView listView;

        listView = (ListView) rootView.findViewById(R.id.saved_list);

        gson = new Gson();

        // Check if we have any saved items
        preferences = SavedFragment.this.getActivity().getSharedPreferences("saved", Context.MODE_PRIVATE);
        // The raw JSON is kept in saved so that both dialogs can parse a fresh map from it later.
        saved = preferences.getString("saved", null);
        savedItems = new ArrayList<SavedItem>();
        // When nothing has been stored yet, the list stays empty.
        if(saved != null){
            // Retrieve the set and store in hashmap
            wrapper = gson.fromJson(saved, MapWrapper.class);
            resultMap = wrapper.getMyMap();

            // Iterate through hashmap to grab the keys
            Iterator it = resultMap.entrySet().iterator();
            // Each key becomes one row, in the map's iteration order. Removing entries clears only
            // the parsed map, not the stored string.
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                savedItems.add(new SavedItem(pairs.getKey().toString()));


                it.remove();
            }
        }


        // A new list and a new adapter are built on every call, so any position kept in the
        // action mode tag indexes this list.
        adapter = new SavedAdapter(getActivity(), R.layout.saved_item, savedItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mActionMode == null) {

                }
                // The row text is the saved name, and it is used as the map key for both rename
                // and delete.
                String code = ((TextView) v.findViewById(R.id.savedName)).getText().toString();
                mActionMode = getActivity().startActionMode(mActionModeCallback);
                // The tag holds the boxed position followed by the name, and both dialogs read it
                // back through mActionMode.
                Object[] positionName = new Object[2];
                positionName[0] = position;
                positionName[1] = code;
                mActionMode.setTag(positionName);
                v.setSelected(true);
            }

        });

    }

    //************************************** CONTEXTUAL ACTION BAR ***************************************//

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // Adds the edit and delete items shown in the contextual bar.
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false; // Return false if nothing is done
        }


        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int itemId = item.getItemId();
            if (itemId == R.id.editStop) {
                    // The tag is copied into a local before mode.finish() below, because
                    // onDestroyActionMode sets mActionMode to null. The OK listener keeps using
                    // this copy.
                    Object[] positionTagName = (Object[]) mActionMode.getTag();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Save stop as");
                    // Set up the input
                    final EditText input = new EditText(getActivity());
                    // Prefill the text field with the current name
                    input.setText((String) positionTagName[1]);
                    // The current name is selected so that typing replaces it.
                    input.selectAll();
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // Parses the stored JSON again, moves the value from the old name to the
                        // typed name, and writes the whole map back.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wrapper = gson.fromJson(saved, MapWrapper.class);
                            resultMap = wrapper.getMyMap();

                            resultMap.put(input.getText().toString(), resultMap.remove(positionTagName[1]).toString());
                            // Add to the SharedPreferences
                            wrapper.setMyMap(resultMap);
                            String json = gson.toJson(wrapper);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("saved", json);
                            editor.commit();

                            // Rebuilding from preferences reloads saved, so the cached JSON
                            // matches what was just committed.
                            initListView(fragmentView);
                            adapter.notifyDataSetChanged();
                            ActivityCompat.invalidateOptionsMenu(getActivity());

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // The keyboard is requested only once the dialog is showing, because the
                    // EditText has no window before then.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });


                    dialog.show();

                    // Closing the bar triggers onDestroyActionMode. The dialog stays open and
                    // works from its own copy of the tag.
                    mode.finish();
                    // action picked, so close the CAB
                    return true;
            } else if (itemId == R.id.deleteStop) {
                    // The bar is left open here, because deleteStop reads the tag from
                    // mActionMode.
                    deleteStop();
                    return true;
            } else {
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that the next row tap starts a new action mode.
            mActionMode = null;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * getView() returns null before onCreateView, and the layout must contain R.id.busName.
     */
    public void setBusName(String busName) {

        TextView name = (TextView) getView().findViewById(R.id.busName);
        name.setText(busName);

    }

    /**
     * Asks for confirmation, then removes the entry by name from the stored map and by position
     * from the list, and closes the contextual bar.
     */
    private void deleteStop()
    {
        Object[] positionTagName = (Object[]) mActionMode.getTag();
        final ActionMode mode = mActionMode;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("Confirm Delete...");

        // Setting Dialog Message
        alertDialog.setMessage("Are you sure you want delete this?");

        alertDialog.setIcon(R.drawable.ic_clear_normal);

        alertDialog.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        wrapper = gson.fromJson(saved, MapWrapper.class);
                        resultMap = wrapper.getMyMap();
                        resultMap.remove(positionTagName[1]);
                        wrapper.setMyMap(resultMap);
                        String json = gson.toJson(wrapper);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("saved", json);
                        editor.commit();
                        // Keep the cached copy in step with what was stored
                        saved = json;

                        // The position is a boxed Integer and the cast unboxes it. The adapter was
                        // built on savedItems, so removing through it also shrinks the list.
                        adapter.remove(savedItems.get((int) positionTagName[0]));
                        adapter.notifyDataSetChanged();
                        ActivityCompat.invalidateOptionsMenu(getActivity());
                        // The bar is closed, so its position can't be used again on a shorter list.
                        mode.finish();

                    }
                });

        alertDialog.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }
}
