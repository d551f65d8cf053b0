/*
 * Shows the recordings held by the shared RecordManager in a RecyclerView and lets the user play,
 * rename, edit, share, delete, sort, tag-filter, search and import them. The activity registers as
 * the manager's data and selection listener. It forwards each reported change to the adapter as a
 * RecyclerView notification and refreshes the empty view and tag bar. A multi-select mode swaps
 * the bottom menu for an action menu through a two-step animation, run forward on entry and
 * reversed on exit. The manager's editSelection holds the chosen records, and reported selection
 * counts set which action buttons are enabled. Sharing waits in pendingPaths until the storage
 * permission result arrives.
 */
package com.solvavan.superrecorder.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.view.LinearLayoutManagerWrapper;

import app.listener.PopupClickListener;
import app.adapter.AudioSelectAdapter;
import app.adapter.listener.ItemActionListener;
import app.recorder.main.dialog.choice.SortDialog;
import app.recorder.main.dialog.choice.SortOptions;
import app.dialog.TagSelectDialog;
import app.dialog.BaseDialog;
import app.dialog.CustomButtonDialog;
import app.dialog.Callback;
import app.dialog.RenameTagDialog;
import app.recorder.core.AnalyticsTracker;
import app.recorder.core.RecordManager;
import app.recorder.core.TagManager;
import app.audio.file.AudioFileEntry;
import app.recorder.support.PermissionHelper;
import app.recorder.support.SettingsStore;
import app.recorder.support.MenuAnimator;
import app.common.http.ApiClient;
import app.common.task.TaskHandler;
import app.rating.core.RatingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * onCreate assigns this instance to the singleton manager's listener and selectionListener, and
 * onDestroy sets both back to null.
 */
public class MyAudioActivity extends BaseActivity implements RecordManager.AudioListener,
        View.OnClickListener, ItemActionListener, CompoundButton.OnCheckedChangeListener,
        RecordManager.SelectionListener {

    /**
     * Despite the name, this is the RecordManager singleton. It owns visibleRecords,
     * editSelection, sortOrder and tagFilter, which this screen reads and changes.
     */
    public RecordManager audioList;
    // 列表适配器
    public AudioSelectAdapter adapter;

    /**
     * Kept so enterSelectionMode can read the first and last visible row positions.
     */
    public LinearLayoutManager layoutManager;

    /**
     * Null until the list is first empty. updateEmptyState then inflates it from the ViewStub once
     * and only toggles its visibility afterwards.
     */
    public View emptyView;
    /**
     * Bar naming the active tag filter. It is hidden whenever the manager's tagFilter is null.
     */
    public View tagLayout;
    public TextView tagText;

    public RecyclerView recyclerView;

    /**
     * normalMenu is shown while browsing and actionMenu during multi-select. Their translations
     * are driven by anim1 and anim0 in onCreate.
     */
    public LinearLayout normalMenu, actionMenu;
    public ImageView closeIcon;
    public AppCompatCheckBox selectCheckBox;
    public View deleteButton;
    public View shareButton;
    public View trimButton;
    public View volumeButton;
    // 是否是多选模式
    public boolean selectionMode;

    /**
     * Holds the most recent tooltip popup; each long press replaces it with a new one.
     */
    public PopupWindow inboxPop;
    /**
     * Plays both menu animators in sequence. exitSelectionMode sets its reversed flag and index
     * before reversing.
     */
    public MenuAnimator menuAnimator;
    public SortOptions sortOptions;
    public PermissionHelper permissionHelper;
    /**
     * Paths waiting for a storage permission result. It is null when nothing is pending or once
     * the files have been shared.
     */
    public ArrayList<String> pendingPaths;
    /**
     * Long-press tooltip that shows the view's content description in a popup above the view. It
     * returns true even when there is no description, so the long press is always consumed. The
     * yoff of -2 * height moves the drop-down from below the anchor to above it: for a 48px button
     * the popup's top sits 48px above the button's top.
     */
    public View.OnLongClickListener longClickListener = (v) -> {
        CharSequence tip = v.getContentDescription();
        if (tip != null) {
            int padding = ViewUtils.dpToPx(6.0F);
            // Horizontal padding is twice the vertical: 6dp top and bottom, 12dp left and right.
            int horizontalPadding = padding * 2;
            TextView text = new TextView(this);
            text.setText(tip);
            text.setPadding(horizontalPadding, padding, horizontalPadding, padding);
            text.setTextSize(16);
            text.setTextColor(getResources().getColor(R.color.colorAccent));
            text.setOnClickListener(new PopupClickListener(this, v));
            inboxPop = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Because the popup is focusable and outside-touchable, a tap anywhere outside it
            // closes the tooltip.
            inboxPop.setOutsideTouchable(true);
            inboxPop.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_inbox, null));
            inboxPop.showAsDropDown(v, 0, -2 * v.getHeight(), Gravity.TOP);
        }
        return true;
    };


    /**
     * Views must be looked up and the adapter attached before updateEmptyState runs, because that
     * method reads adapter, tagLayout and tagText.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_audio);
        tagLayout = findViewById(R.id.ll_tag);
        tagText = tagLayout.findViewById(R.id.tv_tag);
        recyclerView = findViewById(R.id.rv_audios);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((v) -> onBackPressed());
        setTitle(R.string.app_name);

        final View actionButton = findViewById(R.id.ic_action);
        final View sortButton = findViewById(R.id.ic_sort);
        final View searchButton = findViewById(R.id.ic_search);
        final View filterButton = findViewById(R.id.ic_filter);

        findViewById(R.id.ic_clear).setOnClickListener(this);

        audioList = RecordManager.getInstance();
        // Resets the manager's newCount counter each time this screen is created.
        audioList.newCount = 0;
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManagerWrapper(this));
        adapter = new AudioSelectAdapter(this);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);

        // This replaces whatever listener the singleton held before, so only the latest instance
        // of this screen receives its callbacks.
        audioList.listener = this;
        audioList.selectionListener = this;
        // The tags file may be read after the rows are shown: they show their tags then.
        TagManager.getInstance().listeners.add(count -> adapter.notifyDataSetChanged());
        updateEmptyState();

        normalMenu = findViewById(R.id.ll_normal_menu);
        actionMenu = findViewById(R.id.ll_action_menu);
        closeIcon = findViewById(R.id.ic_close);
        selectCheckBox = findViewById(R.id.ic_select);
        deleteButton = findViewById(R.id.ic_delete);
        shareButton = findViewById(R.id.ic_share);
        volumeButton = findViewById(R.id.ic_volume);
        trimButton = findViewById(R.id.ic_trim);
        // anim0 brings in the action menu as its value runs from 1 to 0. With a 56px normalMenu,
        // actionMenu's translationY goes 56, 28, 0 at values 1, 0.5 and 0. Meanwhile the close
        // icon slides in from the left and the checkbox from the right, each by the close icon's
        // width.
        ValueAnimator anim0 = new ValueAnimator();
        anim0.setFloatValues(1, 0);
        anim0.addUpdateListener(valueAnimator -> {
            float value = (Float) valueAnimator.getAnimatedValue();
            float dis = normalMenu.getHeight() * value;
            actionMenu.setTranslationY(dis);
            closeIcon.setTranslationX(-closeIcon.getWidth() * value);
            selectCheckBox.setTranslationX(closeIcon.getWidth() * value);
        });

        // anim1 hides the normal menu as its value runs from 1 to 0. With a height of 56px,
        // translationY is 0 at value 1, 42 at 0.25 and 56 at 0, so the menu slides down out of
        // view.
        ValueAnimator anim1 = new ValueAnimator();
        anim1.setFloatValues(1, 0);
        anim1.addUpdateListener(valueAnimator -> {
            float value = (Float) valueAnimator.getAnimatedValue();
            normalMenu.setTranslationY(normalMenu.getHeight() - value * normalMenu.getHeight());
        });

        closeIcon.setOnClickListener(this);
        selectCheckBox.setOnCheckedChangeListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        trimButton.setOnClickListener(this);

        sortButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        menuAnimator = new MenuAnimator();
        // The order matters: playSequentially first slides the normal menu away (anim1), then
        // brings the action menu in (anim0).
        Animator[] animators = new Animator[]{anim1, anim0};
        menuAnimator.animators = animators;
        // 除第一个外，每个动画结束时通知菜单动画器
        for (int i = 1; i < animators.length; i++) {
            animators[i].addListener(menuAnimator);
        }
        menuAnimator.animatorSet.playSequentially(animators);

        // Built once from the manager's sort order at creation. The sort button later passes these
        // options to SortDialog.
        sortOptions = new SortOptions(getString(R.string.sort),
                getResources().getStringArray(R.array.sort_basis), audioList.sortOrder);


        // Every menu button except the close icon and the select-all checkbox shows its
        // description as a tooltip on long press.
        actionButton.setOnLongClickListener(longClickListener);
        filterButton.setOnLongClickListener(longClickListener);
        sortButton.setOnLongClickListener(longClickListener);
        searchButton.setOnLongClickListener(longClickListener);
        deleteButton.setOnLongClickListener(longClickListener);
        shareButton.setOnLongClickListener(longClickListener);
        volumeButton.setOnLongClickListener(longClickListener);
        trimButton.setOnLongClickListener(longClickListener);
    }

    /**
     * Clearing the manager's listeners keeps the singleton from calling into a destroyed activity.
     * TagManager's clear() removes every registered listener, not just the one added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        audioList.listener = null;
        audioList.selectionListener = null;
        RatingManager.getInstance().resultListener = null;
        TagManager.getInstance().listeners.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_audio, menu);
        return true;
    }

    /**
     * Whichever menu item was chosen, this opens the system document picker for audio files with
     * multiple selection allowed. The picked files come back in onActivityResult under request
     * code 6.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String[] mimetypes = new String[]{"audio/*"};
        if (mimetypes.length == 0)
            return true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        if (mimetypes.length == 1)
            i.setType(mimetypes[0]);
        else {
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // 文件导入请求码为6
        startActivityForResult(i, 6);
        return true;
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled pick or import does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // For request 10168 in the online build, the rating flow starts after a 500 ms delay
            // with initAnalytics as its callback. The result listener logs the rating and then
            // unregisters itself, so it fires only once.
            if (requestCode == 10168 && SettingsStore.getInstance().isOnlineApp()) {
                TaskHandler.getHandler().postDelayed(() -> {
                    RatingManager.getInstance().start(MyAudioActivity.this, App.config.getRateKey(),
                            MyAudioActivity.this::initAnalytics, App.config.getChannel());
                    RatingManager.getInstance().resultListener = (dimension, min, max) -> {
                        AnalyticsTracker.getInstance().logRateUs(dimension, min, max);
                        RatingManager.getInstance().resultListener = null;
                    };
                }, 500);
            }

            // Every picked document is copied into the record directory. URIs whose copy returns
            // null are skipped, and addFiles still runs with an empty list when no data came back.
            if (requestCode == 6) {
                // 文件导入
                final File dir = ViewUtils.getRecordDirectory();
                ArrayList<String> addedList = new ArrayList<>();
                if (data != null) {
                    // A non-null getData means a single pick. With multiple picks the URIs arrive
                    // in ClipData and getData is null.
                    Uri mainUri = data.getData();
                    if (mainUri == null) {
                        // 多个文件
                        ClipData clip = data.getClipData();
                        if (clip != null) {
                            int count = clip.getItemCount();
                            for (int i = 0; i < count; ++i) {
                                ClipData.Item item = clip.getItemAt(i);
                                if (item != null) {
                                    // 复制uri文件
                                    String path = ViewUtils.copyFromUri(this, item.getUri(), dir);
                                    if (path != null)
                                        // 复制成功，保存路径
                                        addedList.add(path);
                                }
                            }
                        }
                    } else {
                        // 单个文件，逻辑一样
                        String path = ViewUtils.copyFromUri(this, mainUri, dir);
                        if (path != null)
                            addedList.add(path);
                    }
                }
                // 添加导入的文件
                RecordManager.getInstance().addFiles(addedList);
            }

        }
    }

    /**
     * Configures the shared ApiClient with the device id, locale and app config values, attaches
     * feedback info as clientInfo, then starts it. RatingManager.start receives this method as its
     * callback.
     */
    public final void initAnalytics() {
        ApiClient.getInstance().init(this, "https://v2.api.service.example", "YOUR_APP_ID",
                ViewUtils.getDeviceId(this), ViewUtils.getLocale(), App.config.getAppKey(),
                App.config.getChannel(), App.config.getSecretKey());
        ApiClient.getInstance().clientInfo = ViewUtils.getFeedbackInfo();
        ApiClient.getInstance().start(this);
    }

    /**
     * Reads the adapter's item count, so the adapter must already reflect the manager's current
     * list when this is called.
     */
    public final void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            if (emptyView == null)
                emptyView = ((ViewStub) findViewById(R.id.viewStubEmpty)).inflate();
            emptyView.setVisibility(View.VISIBLE);
        } else if (emptyView != null)
            emptyView.setVisibility(View.GONE);

        if (audioList.tagFilter == null)
            tagLayout.setVisibility(View.GONE);
        else {
            tagLayout.setVisibility(View.VISIBLE);
            tagText.setText(audioList.getTagDisplayName());
        }
    }

    /**
     * The select argument is the row to preselect, or -1 for none (the action button passes -1).
     * Repeat calls while already in selection mode do nothing.
     */
    public final void enterSelectionMode(int select) {
        if (!selectionMode) {
            // 进入多选模式
            selectCheckBox.setChecked(false);
            selectionMode = true;
            menuAnimator.reversed = false;
            menuAnimator.animatorSet.start();
            // The visible window is handed to the adapter. For example, with rows 3 to 9 on
            // screen: minIndex = 3, lastAnimatedIndex = 2, maxIndex = 9.
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            adapter.minIndex = first;
            adapter.lastAnimatedIndex = first - 1;
            adapter.maxIndex = last;
            adapter.selectionMode = true;
            RecordManager manager = adapter.manager;
            manager.editSelection.clear();
            if (select >= 0)
                manager.toggleSelection(select);
            manager.notifyDataChanged();
            // The count is reported directly so the action buttons and title match the fresh
            // selection: 1 with a preselected row, 0 otherwise.
            if (manager.selectionListener != null)
                manager.selectionListener.onSelectionCount(manager.editSelection.size());
        }
    }

    /**
     * The title is reset even when the screen is not in selection mode.
     */
    public final void exitSelectionMode() {
        if (selectionMode) {
            // 退出多选模式
            selectionMode = false;
            menuAnimator.reversed = true;
            Animator[] animators = menuAnimator.animators;
            // index points at anim0, the last animator, and only that one is reversed here.
            // menuAnimator, registered as anim0's listener and holding reversed and index,
            // receives its events from there.
            menuAnimator.index = animators.length - 1;
            int index = menuAnimator.index;
            if (index >= 0) {
                // 从最后一个动画开始倒放
                Animator animator = animators[index];
                if (animator instanceof ValueAnimator) {
                    ((ValueAnimator) animator).reverse();
                }
            }
            adapter.selectionMode = false;
            adapter.notifyDataSetChanged();
            RecordManager manager = adapter.manager;
            manager.editSelection.clear();
            manager.notifyDataChanged();
        }
        setTitle(R.string.app_name);
    }

    /**
     * With permission true, the READ_EXTERNAL_STORAGE request goes out under code 100. With false,
     * as after a permission result, the permission is only checked, and ensurePermissions runs if
     * it is missing. Paths are shared once the permission is held; otherwise they stay in
     * pendingPaths. Null paths return at once, so a permission result with nothing pending is a
     * no-op.
     */
    public final void shareFiles(ArrayList<String> paths, boolean permission) {
        if (paths == null)
            return;
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(this);
        }
        final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        boolean has;
        if (permission) {
            has = permissionHelper.requestPermissions(permissions, 100);
        } else {
            has = PermissionHelper.hasAllPermissions(permissionHelper.activity, permissions);
            if (!has) {
                permissionHelper.ensurePermissions(permissions);
            }
        }
        if (has) {
            ViewUtils.shareFiles(paths);
            // Clearing the local copy makes the assignment below reset pendingPaths after a share.
            paths = null;
        }
        pendingPaths = paths;
    }

    /**
     * The request code and grant results are ignored. The pending paths are simply rechecked
     * through shareFiles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        shareFiles(pendingPaths, false);
    }

    @Override
    public void onClick(View v) {
        // A running menu animation is jumped to its end first, so a new mode change never starts
        // from a half-moved menu.
        if (menuAnimator.animatorSet.isRunning())
            menuAnimator.animatorSet.end();

        switch (v.getId()) {
            case R.id.ic_action:
                // 进入多选模式
                enterSelectionMode(-1);
                break;
            // Selected records whose files still exist are shared, and missing ones are left
            // alone. For example, with 3 selected and 1 missing, 2 are shared and no dialog
            // appears. Only when none exist does a dialog with no negative button offer to remove
            // the missing records.
            case R.id.ic_share: {
                // 分享
                ArrayList<String> files = new ArrayList<>();
                ArrayList<AudioFileEntry> notExistsFiles = new ArrayList<>();
                ArrayList<AudioFileEntry> list = audioList.editSelection;
                for (AudioFileEntry f : list) {
                    String filePath = f.getPath();
                    File file = new File(filePath);
                    if (file.exists()) {
                        files.add(filePath);
                    } else {
                        notExistsFiles.add(f);
                    }
                }
                if (files.size() == 0) {
                    CustomButtonDialog d = new CustomButtonDialog(this, R.string.file_not_exists);
                    d.negativeTextRes = 0;
                    d.callback = new Callback() {
                        @Override
                        public void onResult(Object result) {
                            audioList.deleteRecords(notExistsFiles);
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                    d.show();
                } else {
                    shareFiles(files, true);
                }
                break;
            }
            // On confirmation every selected record is deleted and selection mode ends. Cancelling
            // leaves the selection as it was.
            case R.id.ic_delete: {
                // 删除，弹出确认框
                BaseDialog d = new CustomButtonDialog(this, R.string.dialog_delete_file_text);
                d.callback = new Callback() {
                    @Override
                    public void onResult(Object obj) {
                        audioList.deleteRecords(audioList.editSelection);
                        exitSelectionMode();
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                d.show();
                break;
            }
            case R.id.ic_close:
                exitSelectionMode();
                break;
            // Acts on the first selected record; onSelectionCount enables this button only when
            // exactly one is selected. Selection mode ends whether or not the file exists.
            case R.id.ic_trim: {
                // 裁剪
                AudioFileEntry editingFile = audioList.editSelection.get(0);
                if (checkFileExists(editingFile)) {
                    TrimAudioActivity.start(this, editingFile);
                }
                exitSelectionMode();
                break;
            }
            case R.id.ic_volume: {
                // 调音量
                AudioFileEntry editingFile = audioList.editSelection.get(0);
                if (checkFileExists(editingFile)) {
                    SetVolumeActivity.start(this, editingFile);
                }
                exitSelectionMode();
                break;
            }
            // The chosen index becomes the manager's sortOrder. visibleRecords is then sorted in
            // place with compareRecords and the list is refreshed.
            case R.id.ic_sort: {
                // 排序，弹出排序选项
                SortDialog dialog = new SortDialog(this, sortOptions);
                dialog.callback = obj -> {
                    int newSort = audioList.sortOrder = obj.index;
                    Collections.sort(audioList.visibleRecords,
                            (o1, o2) -> RecordManager.compareRecords(newSort, o1, o2));
                    audioList.notifyDataChanged();
                };
                dialog.show();
                break;
            }
            case R.id.ic_search:
                // 搜索
                startActivity(new Intent(this, SearchAudioActivity.class));
                break;
            // The dialog opens with the current tag filter preselected, and a picked tag is
            // applied through setTagFilter.
            case R.id.ic_filter: {
                // 过滤 筛选 tag
                TagSelectDialog d = new TagSelectDialog(this, audioList.tagFilter, false);
                d.callback = new Callback<String>() {
                    @Override
                    public void onResult(String tag) {
                        audioList.setTagFilter(tag);
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                d.show();
                break;
            }
            case R.id.ic_clear:
                // Setting the filter to null removes the tag filter.
                audioList.setTagFilter(null);
                break;

        }
    }

    /**
     * Each row action first checks that the record and its file exist, returning false and
     * offering to remove a missing record. which selects the action, 0 to 7. Multi-select (6) and
     * unknown codes fall through to the final return true.
     */
    @Override
    public boolean onItemAction(final int position, int which) {
        AudioFileEntry f = audioList.getRecord(position);
        if (f == null) {
            return false;
        }
        if (!new File(f.getPath()).exists()) {
            // 文件不存在，确认后移除记录
            BaseDialog missingDialog = new CustomButtonDialog(this, R.string.file_not_exists);
            missingDialog.callback = new Callback() {
                @Override
                public void onResult(Object result) {
                    audioList.deleteRecord(position);
                }

                @Override
                public void onCancel() {

                }
            };
            missingDialog.show();
            return false;
        }
        switch (which) {
            case 0: // 播放 play
                AudioPlayActivity.start(this, position);
                return true;
            // RenameTagDialog is given the record's tags and name, and returns the new name in
            // obj[0] and obj[1] for editRecord. An empty name shows an error toast without
            // editing. Otherwise the toast reports whether editRecord succeeded.
            case 1: { // 重命名 rename
                RenameTagDialog d = new RenameTagDialog(this, f.getTags(), f.getName());
                d.callback = new Callback<String[]>() {
                    @Override
                    public void onResult(String[] obj) {
                        ViewUtils.showToast(TextUtils.isEmpty(obj[0]) ? R.string.dialog_rename_edit_null : audioList.editRecord(position, obj[0], obj[1]) ? R.string.dialog_rename_success : R.string.dialog_rename_fail);
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                d.show();
                return true;
            }
            case 2: // 音量 volume
                SetVolumeActivity.start(this, f);
                return true;
            case 3: // 裁剪 cut
                TrimAudioActivity.start(this, f);
                return true;
            case 4: { // 分享 share
                ArrayList<String> files = new ArrayList<>();
                files.add(f.getPath());
                shareFiles(files, true);
                return true;
            }
            // The toast reports whether deleteRecord succeeded for this position.
            case 5: {// 删除 delete
                BaseDialog d = new CustomButtonDialog(this, R.string.dialog_delete_file_text);
                d.callback = new Callback() {
                    @Override
                    public void onResult(Object obj) {
                        ViewUtils.showToast(audioList.deleteRecord(position) ? R.string.delete_success : R.string.delete_fail);
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                d.show();
                return true;
            }
            case 6://多选 multi select
                enterSelectionMode(position);
                break;
            case 7: // 音效 voice effect
                VoiceChangeActivity.start(this, f);
                return true;
        }
        return true;
    }

    /**
     * Returns false at once for a missing file, before the user answers the dialog. On
     * confirmation the record's index is looked up at that moment rather than taken as a stored
     * position.
     */
    public final boolean checkFileExists(AudioFileEntry editingFile) {
        final File file = new File(editingFile.getPath());
        if (!file.exists()) {
            CustomButtonDialog missingDialog = new CustomButtonDialog(this, R.string.file_not_exists);
            missingDialog.negativeTextRes = 0;
            missingDialog.callback = new Callback() {
                @Override
                public void onResult(Object result) {
                    audioList.deleteRecord(audioList.indexOfRecord(editingFile));
                }

                @Override
                public void onCancel() {

                }
            };
            missingDialog.show();
            return false;
        } else return true;

    }

    /**
     * For a ViewGroup only the direct children are enabled or disabled, not the group itself or
     * deeper descendants. A plain View is set directly.
     */
    public final void setViewsEnabled(View v, boolean enabled) {
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); ++i) {
                parent.getChildAt(i).setEnabled(enabled);
            }
        } else
            v.setEnabled(enabled);
    }

    /**
     * The select-all checkbox: checked selects every record in visibleRecords, which is the
     * filtered list; unchecked clears the selection. The count is reported before the list
     * redraws.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            audioList.editSelection.clear();
            audioList.editSelection.addAll(audioList.visibleRecords);
        } else {
            audioList.editSelection.clear();
        }
        if (audioList.selectionListener != null)
            audioList.selectionListener.onSelectionCount(audioList.editSelection.size());
        audioList.notifyDataChanged();
    }

    /**
     * While selecting, back leaves selection mode instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            exitSelectionMode();
        } else
            super.onBackPressed();
    }

    /**
     * A full change redraws every row and refreshes the empty view and tag bar.
     */
    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        adapter.notifyItemRangeChanged(positionStart, itemCount);
    }

    /**
     * Rows after the removed block shift up, so they are rebound from positionStart on, using the
     * adapter's current item count as the range length. For example, removing 1 row at 4 from 10
     * rebinds from 4 with a count of 9.
     */
    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        adapter.notifyItemRangeRemoved(positionStart, itemCount);
        adapter.notifyItemRangeChanged(positionStart, adapter.getItemCount());
        updateEmptyState();
    }

    /**
     * Scrolls to the first new row, then rebinds the rows pushed down after the block. For
     * example, 2 rows inserted at 0 rebind from position 2 onward.
     */
    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        recyclerView.scrollToPosition(positionStart);
        adapter.notifyItemRangeInserted(positionStart, itemCount);
        adapter.notifyItemRangeChanged(positionStart + itemCount, adapter.getItemCount());
        updateEmptyState();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The rating check runs on every resume.
        RatingManager.getInstance().check(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen drops any tag filter, so a later return starts with the unfiltered
        // list.
        audioList.setTagFilter(null);
    }

    /**
     * Delete and share are enabled for any non-zero count, while volume and trim need exactly one.
     * For example, a count of 3 enables delete and share and disables volume and trim. The title
     * shows the select string and editSelection's size in parentheses, read from the manager
     * rather than from count.
     */
    @Override
    public void onSelectionCount(int count) {
        boolean enabled = count != 0;
        boolean enabledOne = count == 1;
        setViewsEnabled(deleteButton, enabled);
        setViewsEnabled(shareButton, enabled);
        setViewsEnabled(volumeButton, enabledOne);
        setViewsEnabled(trimButton, enabledOne);
        setTitle(getString(R.string.select) + " (" + audioList.editSelection.size() + ")");
    }

}
