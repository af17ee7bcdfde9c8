/*
 * Hosts a vault browser in one fragment container. It takes its start location from how it was
 * launched: a gkv link, a share of one or more files, or an explicit path and optional move
 * request. From then on it swaps list and preview fragments into that container. The list fragment
 * hands back an item adapter through onFirstLoad, and later actions (opening, downloading,
 * sharing, renaming, moving, uploading) go through that adapter and report back via callbacks.
 * Fields such as gkvPath, showingPreviewName, moveItem, uploadItems and backParentCount carry the
 * mode and navigation state between callbacks and menus. Move and upload modes add a bottom
 * toolbar whose move-here action transfers into the folder now shown and then finishes.
 */
package com.dalrivia.goldkeyvault;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivia.goldkeygui.GKSignIn;
import com.dalrivia.goldkeygui.GkvFileSystem;
import com.dalrivia.goldkeygui.VaultListFragment;
import com.dalrivia.goldkeygui.VaultPreviewFragment;
import com.dalrivia.goldkeygui.gkvItem;
import com.dalrivia.goldkeygui.gkvItemAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VaultActivity extends AppCompatActivity
  implements VaultListFragment.OnFragmentInteractionListener,
             VaultPreviewFragment.OnFragmentInteractionListener
{
  /**
   * Request code for the file picker, so onActivityResult can tell its result apart from others.
   */
  private static final int FILE_IMPORT_RESULT_CODE = 101;
  /**
   * Request code for the storage permission prompt; onRequestPermissionsResult uses it to resume a
   * pending save.
   */
  private static final int REQUEST_DOWNLOAD_PERMISSIONS = 102;

  /**
   * Sign-in helper; its gkv object provides the network calls, message boxes and caches used
   * throughout the activity.
   */
  GKSignIn gk;
  gkvItemAdapter itemAdapter;
  /**
   * Current location as a gkv string; each showVaultList call builds its list fragment from it,
   * and an empty value at the end of onCreate means no list is loaded.
   */
  String gkvPath;
  /**
   * Name of the file being previewed, or null while a folder list is shown; back, home and the
   * options menu all branch on it.
   */
  String showingPreviewName = null;
  /**
   * Item name being moved when this instance runs in move mode; while non-null, files can't be
   * opened and item menus are suppressed.
   */
  String moveItem;
  /**
   * Source folder of the move, captured from gkvPath before the user browses elsewhere.
   */
  String moveItemFrom;
  /**
   * Names of the copies placed in the upload cache; non-null means upload mode, and
   * cancelUploadFiles deletes exactly these names.
   */
  String[]uploadItems;
  /**
   * Set once the list fragment delivers its first adapter; onDestroy combines it with the mode
   * fields to choose its cleanup.
   */
  Boolean firstLoad;
  /**
   * Source path kept while the storage permission prompt is open, so the save can be retried from
   * the permission callback.
   */
  String fileForDownloads;
  /**
   * Back climbs to the parent only while this is positive, so a list reached by intent or link
   * exits on back instead of climbing above where it started.
   */
  int backParentCount; // count of folders opened by clicking on them

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vault);

    // The gkv fields below are set right after construction, before any list fragment is created.
    gk = new GKSignIn(this);
    gk.gkv.appHashmarker = "YOUR_APP_HASHMARKER";
    gk.gkv.appQueryPath = "/apps/dalrivia/";

    // see if we got called from a gkv://? link
    Intent intent = getIntent();
    String action = intent.getAction();
    String scheme = intent.getScheme();
    // Default start location; handleOpenGkvUrl may replace it, or clear it to "" for a sign-in or
    // a rejected link.
    this.gkvPath = "gkv://vault.example/";
    this.moveItem = null;
    moveItemFrom = null;
    uploadItems = null;
    firstLoad = false;
    fileForDownloads = null;
    backParentCount = 0;

    // Compared case-insensitively, so GKV links match too.
    if (scheme != null && scheme.equalsIgnoreCase("gkv")) {
      this.handleOpenGkvUrl(intent.getData());
    } else if (Intent.ACTION_SEND.equals(action)) {
      // A share may carry the file either as the EXTRA_STREAM extra or as the intent data; with
      // neither there is nothing to upload, so the activity closes.
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri == null) {
        uri = intent.getData();
      }
      if (uri == null) {
        finish();
        return;
      } else {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);
        // uploadNow is false because no target folder is chosen yet; the user picks one from the
        // list shown at the end of onCreate.
        this.handleUploadFiles(uris, false);
      }
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (uris == null) {
        finish();
        return;
      } else {
        this.handleUploadFiles(uris, false);
      }
    } else {
      // launched normally (or to move an item)
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        // The extra replaces the default path only when present; moveItem is read even when
        // absent, which leaves ordinary browsing.
        if (extras.getString("gkvPath") != null) {
          this.gkvPath = extras.getString("gkvPath");
        }
        this.moveItem = extras.getString("moveItem");
      }
      if (this.moveItem != null) {
        this.handleMoveItem();
      }
    }
    // Skipped when handleOpenGkvUrl left the path empty, since that activity is finishing or
    // waiting on sign-in instead of browsing.
    if (this.gkvPath.length() > 0) {
      this.showVaultList();
    }
  }

  @Override
  public void onBackPressed() {
    // Exits when no preview is shown and there is either no adapter, a root adapter, or no clicked
    // folder left to undo; a preview returns to its folder list; otherwise it steps up one folder.
    if ((itemAdapter == null || itemAdapter.isRoot() == true || backParentCount <= 0) && showingPreviewName == null) {
      finish();
    } else if (showingPreviewName != null) {
      this.showVaultList();
    } else {
      this.goToParent();
    }
  }

  /**
   * Decrements the click count and reloads the list at the adapter's parent path; it dereferences
   * itemAdapter directly.
   */
  void goToParent() {
    backParentCount--;
    gkvPath = itemAdapter.pathToParent();
    this.showVaultList();
  }

  void handleOpenGkvUrl(Uri gkvUri) {
    Log.d("handleOpenGkvUrl", gkvUri.toString());
    // Cleared first so onCreate loads no list while sign-in runs or after a rejection.
    this.gkvPath = "";
    gk.allowCancel = true; // allow the user to cancel the portalSignIn
    // Any other host is refused before any query is read.
    if (!(gkvUri.getHost().equalsIgnoreCase("vault.example"))) {
      gk.gkv.MessageBox("The specified authentication server is not supported.");
      finish();
    } else {
      String session = gkvUri.getQueryParameter("session");
      // session takes precedence when both parameters are present.
      if (session == null) {
        session = gkvUri.getQueryParameter("soft_session");
      }
      if (session != null) {
        gk.portalSignIn(session, new GkvFileSystem.OnPortalSignIn() {
          public void onSuccess() {
            finish();
          }
          public void onFailed(long err) {
            gk.gkv.ReportErr("sign in", err);
            finish();
          }
        });
      } else if (gkvUri.getQueryParameter("softtoken") != null) {
        gk.gkv.MessageBox("The requested operation is not supported.");
        finish();
      } else {
        this.gkvPath = "gkv://vault.example" + gkvUri.getPath();
      }
    }
  }

  /**
   * Copies each URI into a private upload cache under a generated name and records those names in
   * uploadItems. With uploadNow true it transfers them straight into gkvPath and then deletes the
   * copies. Otherwise it shows the bottom toolbar so the user can browse to a folder and press
   * move-here. The first failed copy shows an error and finishes, leaving later URIs uncopied.
   */
  void handleUploadFiles(ArrayList<Uri> uris, Boolean uploadNow) {
    for (Uri uri : uris) {
      Log.d("handleUploadFiles", uri.toString());
    }
    final String cacheFolder = getCacheDir().getPath() + "/gkv/upload/"; // apart from the download cache, which sign-in clears
    File folder = new File(cacheFolder);
    if (!folder.exists()) {
      folder.mkdirs();
    }
    // copy these to the app cache folder
    uploadItems = new String[uris.size()];
    for (int i = 0; i < uris.size(); i++) {
      // The cached name comes from the content's type or extension (see fileNameFromUri), not from
      // the source file's name.
      uploadItems[i] = this.fileNameFromUri(uris.get(i));
      Log.d("handleUploadFiles", "copying " + uris.get(i).toString() + " -> " + cacheFolder + uploadItems[i]);
      if (!this.fileFromContentUri(uris.get(i), cacheFolder + uploadItems[i])) {
        gk.gkv.MessageBox("There was an error while reading the file.");
        finish();
        return;
      }
    }
    // The immediate branch is taken from the import picker, which the options menu offers only
    // where the adapter supports file drop.
    if (uploadNow) {
      this.itemAdapter.transferFiles(this.uploadItems, cacheFolder, this.gkvPath, false, false, new gkvItemAdapter.OnTransferFiles() {
        public void onSuccess() {
          // Cached copies are removed on either outcome, and clearing uploadItems ends upload mode
          // so files open normally again.
          cancelUploadFiles();
          uploadItems = null;
        }
        public void onFailed(long err) {
          cancelUploadFiles();
          uploadItems = null;
          gk.gkv.ReportErr("upload file", err);
        }
      });
    } else {
      // they need to choose a Vault for us to upload it to
      TextView toolbar_prompt = (TextView) findViewById(R.id.toolbar_prompt);
      if (uploadItems.length > 1) {
        toolbar_prompt.setText("Choose where to upload your files:");
      } else {
        toolbar_prompt.setText("Choose where to upload your file:");
      }
      toolbar_prompt.setVisibility(View.VISIBLE);
      Toolbar bottomToolbar = (Toolbar) findViewById(R.id.toolbar_bottom);
      bottomToolbar.inflateMenu(R.menu.menu_upload_file);
      bottomToolbar.setVisibility(View.VISIBLE);
      bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            case R.id.action_move_here:
              if (itemAdapter != null) {
                // The adapter reports no file drop at levels where files can't be placed, so the
                // user has to browse further first.
                if (!itemAdapter.supportsFileDrop()) {
                  gk.gkv.MessageBox("Please choose a vault.");
                } else {
                  itemAdapter.transferFiles(VaultActivity.this.uploadItems, cacheFolder, VaultActivity.this.gkvPath, false, false, new gkvItemAdapter.OnTransferFiles() {
                    public void onSuccess() {
                      // Finishing with uploadItems still set makes onDestroy delete the cached
                      // copies.
                      VaultActivity.this.finish();
                    }

                    public void onFailed(long err) {
                      gk.gkv.ReportErr("upload file", err);
                      VaultActivity.this.finish();
                    }
                  });
                }
              }
              break;
            case R.id.action_cancel:
              VaultActivity.this.finish();
              break;
          }
          return true;
        }
      });
    }
  }

  /**
   * Deletes the cached copy for each name in uploadItems; a failed delete is only logged, and a
   * null list does nothing. The list itself is left as it is.
   */
  void cancelUploadFiles() {
    if (uploadItems != null) {
      String cacheFolder = getCacheDir().getPath() + "/gkv/upload/";
      for (String name : uploadItems) {
        File file = new File(cacheFolder + name);
        Log.d("cancelUploadFiles", "deleting " + file.toString());
        if (!file.delete()) {
          Log.d("cancelUploadFiles", "Cannot delete " + file.toString());
        }
      }
    }
  }

  /**
   * Enters move mode: shows the prompt and bottom toolbar, and on move-here transfers the single
   * item from moveItemFrom into whatever folder is then shown. It passes true as the fifth
   * transferFiles argument, where uploads pass false.
   */
  void handleMoveItem() {
    // Must run before any navigation, because gkvPath changes as the user browses.
    this.moveItemFrom = this.gkvPath;
    TextView toolbar_prompt = (TextView) findViewById(R.id.toolbar_prompt);
    toolbar_prompt.setText("Choose where to move: " + this.moveItem);
    toolbar_prompt.setVisibility(View.VISIBLE);
    Toolbar bottomToolbar = (Toolbar) findViewById(R.id.toolbar_bottom);
    bottomToolbar.inflateMenu(R.menu.menu_move_file);
    bottomToolbar.setVisibility(View.VISIBLE);
    bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_move_here:
          if (itemAdapter != null) {
            if (itemAdapter.supportsFileDrop() == false) {
              gk.gkv.MessageBox("Please choose a vault.");
            } else {
              Log.d("handleMoveItem", "move " + VaultActivity.this.moveItemFrom + "/" + VaultActivity.this.moveItem + " -> " + VaultActivity.this.gkvPath);
              itemAdapter.transferFiles(new String[]{VaultActivity.this.moveItem}, VaultActivity.this.moveItemFrom, VaultActivity.this.gkvPath, false, true, new gkvItemAdapter.OnTransferFiles() {
                public void onSuccess() {
                  VaultActivity.this.finish();
                }
                public void onFailed(long err) {
                  gk.gkv.ReportErr("move file", err);
                  VaultActivity.this.finish();
                }
              });
            }
          }
          break;
        case R.id.action_cancel:
          finish();
          break;
        }
        return true;
      }
    });
  }

  /**
   * Every folder change goes through here: it clears preview state and replaces the container with
   * a fresh list fragment for gkvPath; that fragment's adapter then arrives through onFirstLoad.
   */
  private void showVaultList() {
    this.showingPreviewName = null;
    VaultListFragment frag = VaultListFragment.newInstance(this.gkvPath);
    frag.onAttach((Context) this);
    getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.frame_container, frag).commit();
  }

  /**
   * Marks the preview as showing, so back and home return to the folder list, then swaps in a
   * preview fragment for the named file.
   */
  private void showVaultPreview(String name) {
    this.showingPreviewName = name;
    VaultPreviewFragment frag = VaultPreviewFragment.newInstance(name);
    frag.onAttach((Context) this);
    getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.frame_container, frag).commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_vault, menu);

    if (showingPreviewName != null) {
      // displaying a file preview
      // hide folder list options
      menu.findItem(R.id.action_gridView).setVisible(false);
      menu.findItem(R.id.action_listView).setVisible(false);
      menu.findItem(R.id.action_new_folder).setVisible(false);
      menu.findItem(R.id.action_import).setVisible(false);
      menu.findItem(R.id.action_add_vault).setVisible(false);
      menu.findItem(R.id.action_refresh).setVisible(false);
      menu.findItem(R.id.action_sign_out).setVisible(false);
    } else {
      // displaying a file or root folder list
      // hide item specific options
      menu.findItem(R.id.action_download).setVisible(false);
      menu.findItem(R.id.action_share_secure_link).setVisible(false);
      menu.findItem(R.id.action_share_file).setVisible(false);
      if (itemAdapter != null && itemAdapter.supportsFileDrop()) {
        // hide create Vault options (need to be at Vault list to add one)
        menu.findItem(R.id.action_add_vault).setVisible(false);
      } else {
        // hide file import and create folder options
        // user will need to select a Vault to edit Vault contents
        menu.findItem(R.id.action_new_folder).setVisible(false);
        menu.findItem(R.id.action_import).setVisible(false);
      }
      if (VaultListFragment.showGridView(this)) {
        // user is showing folder contents in gridView
        menu.findItem(R.id.action_gridView).setVisible(false);
      } else {
        // user is showing folder contents in listView
        menu.findItem(R.id.action_listView).setVisible(false);
      }
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.revokeOpenFilePermission();
    if (itemAdapter != null) {
      itemAdapter.refresh(null);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.revokeOpenFilePermission();
    if (!this.firstLoad || this.moveItem != null || this.uploadItems != null) {
      this.cancelUploadFiles();
    } else {
     gk.gkv.NetDisconnect();
     gk.gkv.clearDownloadCache();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
         case android.R.id.home:
      // Home acts as "back to list" in a preview and as "up" in a folder list.
      if (this.showingPreviewName != null) {
        // while previewing, back button is "return to folder"
        this.showVaultList();
      } else {
        // while on a folder listing, back button is "go to folder that contains this folder" (up)
        this.goToParent();
      }
      break;
    case R.id.action_refresh:
      if (this.itemAdapter != null) {
        this.itemAdapter.refresh(null);
      }
      break;
    // The adapter fetches the previewed file first; the copy to Downloads happens in the callback
    // once the local path is known.
    case R.id.action_download:
      itemAdapter.downloadFile(itemAdapter.getItemWithName(this.showingPreviewName), new gkvItemAdapter.OnDownloadFile() {
        public void onSuccess(String filePath) {
          VaultActivity.this.saveToDownloads(filePath);
        }
      });
      handled = super.onOptionsItemSelected(item);
      break;
    case R.id.action_share_file:
      // Same fetch first, then a send intent with a chooser.
      itemAdapter.downloadFile(itemAdapter.getItemWithName(this.showingPreviewName), new gkvItemAdapter.OnDownloadFile() {
        public void onSuccess(String filePath) {
          VaultActivity.this.openFile(filePath, Intent.ACTION_SEND, "Share file");
        }
      });
      handled = super.onOptionsItemSelected(item);
      break;
    case R.id.action_share_secure_link:
      itemAdapter.shareLink(itemAdapter.getItemWithName(this.showingPreviewName));
      handled = super.onOptionsItemSelected(item);
      break;
    case R.id.action_add_vault:
      if (this.itemAdapter != null) {
        itemAdapter.createVault();
      }
      break;
    case R.id.action_new_folder:
      if (this.itemAdapter != null) {
        this.itemAdapter.newFolder();
      }
      break;
    case R.id.action_listView:
    // Both toggles flip the stored view preference, then rebuild the list fragment so the new
    // layout is used.
    case R.id.action_gridView:
      // switch between grid view and list view
      VaultListFragment.flipViewState(this);
      this.showVaultList();
      break;
    case R.id.action_import:
      // get a file, then do getContentResolver().openInputStream(intent.getData());
      try {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // Multiple picks come back as ClipData, which onActivityResult unpacks.
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        this.startActivityForResult(Intent.createChooser(i, "Choose a file to upload"), FILE_IMPORT_RESULT_CODE);
      } catch (ActivityNotFoundException ex) {
        Log.d("onOptionsItemSelected", ex.toString());
      }
      break;
    // Signing out resets the click count and returns to the root path, so a later back press
    // exits.
    case R.id.action_sign_out:
      // sign out
      gk.gkv.NetDisconnect();
      this.backParentCount = 0;
      this.gkvPath = "gkv://vault.example";
      this.showVaultList();
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // The ACTION_GET_CONTENT intent was sent with the request code
    // of FILE_IMPORT_RESULT_CODE. If the request code seen here doesn't match, it's the
    // response to some other intent, and the code below shouldn't run at all.

    Log.d("onActivityResult", "starting with requestCode " + requestCode);

    if (requestCode == FILE_IMPORT_RESULT_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        if (resultData != null) {
          ArrayList<Uri> results = new ArrayList<>();
          String dataString = resultData.getDataString();
          ClipData clipData = resultData.getClipData();
          if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
              results.add(clipData.getItemAt(i).getUri());
            }
          }
          if (dataString != null && !results.contains(Uri.parse(dataString))) {
            results.add(Uri.parse(dataString));
          }
          if (results.size() != 0) {
            // uploadNow = true
            this.handleUploadFiles(results, true);
          }
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
    case REQUEST_DOWNLOAD_PERMISSIONS: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (this.fileForDownloads != null) {
          this.saveToDownloads(this.fileForDownloads);
        }
      }
    }
    default:
      // ignore other request codes
    }
  }

  /**
   * Streams the content into dest in 1 KB chunks; it returns false when the resolver yields no
   * stream or when opening, reading or writing throws IOException. try-with-resources closes both
   * streams.
   */
  private Boolean fileFromContentUri(Uri src, String dest) {
    try (InputStream in = getContentResolver().openInputStream(src);
         OutputStream out = new FileOutputStream(new File(dest))) {
      if (in == null) {
        return false;
      }
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    } catch (IOException ex) {
      return false;
    }
    return true;
  }

  /**
   * Finds an extension in stages: the resolver's type, a guess from the URI string when that type
   * is missing or generic, its MimeTypeMap extension, and finally the extension of the lowercased
   * path. Only that extension reaches defaultName. Example: a content URI typed image/jpeg yields
   * "jpg" from MimeTypeMap.
   */
  private String fileNameFromUri(Uri uri) {
    String mimeType = getContentResolver().getType(uri);
    if (mimeType == null || mimeType.equals("application/octet-stream")) {
      Log.d("mimeTypeFor", "trying mime-type guess");
      mimeType = URLConnection.guessContentTypeFromName(uri.toString());
    }
    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    if (ext == null || ext.length() < 1) {
      ext = gkvItemAdapter.fileExtension(uri.getPath().toLowerCase());
    }
    return gkvItemAdapter.defaultName(ext);
  }

  /**
   * Returns the path unchanged if nothing exists there. Otherwise it tries name-1.ext through
   * name-99.ext and keeps the first free one; if all are taken it falls back to defaultName(ext)
   * in the same folder without checking it. Example: if fileExtension gives "pdf" for an existing
   * report.pdf, the base is the first 10-1-3 = 6 characters, "report", so report-1.pdf is tried
   * first.
   */
  private File uniqueFile(String pathName) {
    File f = new File(pathName);
    if (f.exists()) {
      String path = f.getParent();
      String name = f.getName();
      String ext = gkvItemAdapter.fileExtension(name);
      if (ext.length() > 0) {
        name = name.substring(0, name.length() - 1 - ext.length());
      }
      Log.d("uniqueFile", "path=" + path + ", name=" + name + ", ext=" + ext);
      for (int x = 1; x < 100; x++) {
        f = new File(path + "/" + name + "-" + x + (ext.length() > 0 ? "." + ext : ""));
        if (!f.exists()) {
          break;
        }
      }
      if (f.exists()) {
        // okay, something funny's going on. Just return a filename that probably doesn't exist.
        f = new File(path + "/" + gkvItemAdapter.defaultName(ext));
      }
    }
    return f;
  }

  /**
   * Requests only the permissions not yet held and returns true only when all are already granted.
   * When a request is made it returns false at once, and the answer arrives later in
   * onRequestPermissionsResult under requestCode.
   */
  protected final Boolean askForPermissions(String[] permissions, int requestCode) {
    List<String> permissionsToRequest = new ArrayList<>();
    for (String permission : permissions) {
      if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        permissionsToRequest.add(permission);
      }
    }
    Boolean granted = false;
    if (!permissionsToRequest.isEmpty()) {
      ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
    } else {
      granted = true;
    }
    return granted;
  }

  /**
   * Chooses a free name in the public Downloads folder and copies the file there only if storage
   * permission is already held. It then registers the copy with DownloadManager, visible in the
   * system downloads list and with a notification.
   */
  void saveToDownloads(String filepath) {
    File from = new File(filepath);
    File to = this.uniqueFile(Environment.getExternalStorageDirectory() + "/"  + Environment.DIRECTORY_DOWNLOADS + "/" + from.getName());
    // Stored before asking, so the permission callback can repeat this call; cleared once the copy
    // goes ahead.
    this.fileForDownloads = filepath;
    if (this.askForPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_DOWNLOAD_PERMISSIONS)) {
      this.fileForDownloads = null;
      Log.d("saveToDownloads", from.toString() + " -> " + to.toString());
      try {
        gkvItemAdapter.copyFileOrDir(from, to);
      } catch (IOException ex) {
        Log.d("saveToDownloads", ex.toString());
        Toast.makeText(this, "Download failed." , Toast.LENGTH_SHORT).show();
        return;
      }
      // The MIME type is guessed from the name alone, falling back to generic binary.
      String mimeType = URLConnection.guessContentTypeFromName(filepath);
      if (mimeType == null) {
        mimeType = "application/octet-stream";
      }
      DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
      downloadManager.addCompletedDownload(to.getName(), to.getName(), true, mimeType, to.getAbsolutePath(), to.length(), true);
      Toast.makeText(this, "Download complete." , Toast.LENGTH_SHORT).show();
    }
  }

  public Boolean canOpenFileExtension(String ext, String action) {
    Uri uri = Uri.parse("file://file." + ext);
    String mimeType = URLConnection.guessContentTypeFromName(uri.toString());
    Intent intent = new Intent(action);
    intent.setDataAndType(uri, mimeType);
    return (intent.resolveActivity(this.getPackageManager()) != null);
  }

  /**
   * Exposes the local file through the FileProvider authority. A view request for a previewable
   * name opens the in-app preview instead; any other request sends an intent with a read grant,
   * the data URI and EXTRA_STREAM, through a chooser when a prompt is given, or shows a toast when
   * nothing can handle it.
   */
  public void openFile(String filePath, String action, @Nullable String choosePrompt) {
    File file = new File(filePath);
    Uri uri = FileProvider.getUriForFile(this, "com.dalrivia.goldkeyvault", file);

    if (action.equals(Intent.ACTION_VIEW) && VaultPreviewFragment.canPreviewFileName(file.getName())) {
      this.showVaultPreview(file.getName());
    } else {
      ContentResolver cR = getContentResolver();
      // The provider's type is preferred; a missing or generic type falls back to a guess from the
      // file name, then to octet-stream.
      String mimeType = cR.getType(uri);
      if (mimeType == null || mimeType.equals("application/octet-stream")) {
        Log.d("openFile", "trying mime type guess");
        mimeType = URLConnection.guessContentTypeFromName(file.toString());
        if (mimeType == null) {
          mimeType = "application/octet-stream";
        }
      }
      Log.d("openFile", "mimeType: " + mimeType);
      Intent intent = new Intent(action);
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(uri, mimeType);
      intent.putExtra(Intent.EXTRA_STREAM, uri); // needed for sharing
      // On KitKat and earlier the grant flag doesn't carry over to EXTRA_STREAM, so each matching
      // app is granted read access explicitly; revokeOpenFilePermission withdraws access on the
      // cache folder URI later.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }
      if (intent.resolveActivity(getPackageManager()) != null) {
        if (choosePrompt != null) {
          startActivity(Intent.createChooser(intent, choosePrompt));
        } else {
          startActivity(intent);
        }
      } else {
        Toast toast = Toast.makeText(getApplicationContext(), "Can't open file", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    }
  }

  /**
   * Only acts on KitKat and earlier, where openFile grants per-app access; it runs from onResume
   * and onDestroy.
   */
  public void revokeOpenFilePermission() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      File file = new File(gk.gkv.gkvCacheFolder());
      Uri uri = FileProvider.getUriForFile(this, "com.dalrivia.goldkeyvault", file);
      this.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }

  @Override
  public GKSignIn getGKSignIn() {
    return this.gk;
  }

  @Override
  public void onFirstLoad(gkvItemAdapter newItemAdapter) {
    this.firstLoad = true;
    itemAdapter = newItemAdapter; // the only place itemAdapter is updated
    if (itemAdapter == null) {
      this.onBackPressed(); // exit from this folder
    } else {
      Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(myToolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(itemAdapter.name);
        actionBar.setDisplayHomeAsUpEnabled(!(itemAdapter == null || itemAdapter.isRoot()));
      }
      // did they come from a secure link with a targetFile?
      if (itemAdapter.targetFile != null) {
        this.gkvPath = itemAdapter.pathToParent() + itemAdapter.name; // the file's folder, shown on back
        gkvItem item = itemAdapter.getItemWithName(itemAdapter.targetFile);
        if (item != null) {
          itemAdapter.downloadFile(item, new gkvItemAdapter.OnDownloadFile() {
            public void onSuccess(String filePath) {
              VaultActivity.this.openFile(filePath, Intent.ACTION_VIEW, null);
            }
          });
        }
      }
    }
  }

  @Override
  public void onItemSelected(gkvItemAdapter itemAdapter, gkvItem item) {
    // if it is a Vault or folder, open it; if it is a file, open it
    if (item.supportsChildren()) {
      // opened a folder
      if (this.backParentCount < 0) {
        this.backParentCount = 0;
      }
      this.backParentCount++;
      this.gkvPath = itemAdapter.pathToItem(item);
      this.showVaultList();
    } else if (this.moveItem == null && this.uploadItems == null) {
      // item is a file and we aren't moving or uploading anything
      if (!this.canOpenFileExtension(gkvItemAdapter.fileExtension(item.nameForPath()), Intent.ACTION_VIEW)) {
        Toast toast = Toast.makeText(getApplicationContext(), "Can't open file", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      } else {
        itemAdapter.downloadFile(item, new gkvItemAdapter.OnDownloadFile() {
          public void onSuccess(String filePath) {
            VaultActivity.this.openFile(filePath, Intent.ACTION_VIEW, null);
          }
        });
      }
    } else {
      // In move and upload modes only folders can be chosen as the target.
      gk.gkv.MessageBox("Please choose a folder.");
    }
  }

  @Override
  public @Nullable String[] onCreateMenuFor(gkvItem item) {
    String[]menu;
    if (this.moveItem != null || this.uploadItems != null) {
      menu = null;
    } else switch (item.type) {
    case gkvItem.SHARED_VAULTS:
      menu = new String[0];
      break;
    case gkvItem.FOLDER:
      menu = new String[] {"Share secure link", "Rename", "Move to...", "Delete"};
      break;
    case gkvItem.FILE:
      menu = new String[] {"Download file", "Share secure link", "Share file", "Rename", "Move to...", "Delete"};
      break;
    default:
      menu = new String[] {"Share secure link", "Rename", "Delete"};
    }
    return menu;
  }

  @Override
  public void onMenuSelectedFor(gkvItemAdapter itemAdapter, gkvItem item, String menu) {
    switch (menu) {
    case "Delete":
      itemAdapter.remove(item);
      break;
    case "Rename":
      itemAdapter.rename(item);
      break;
    case "Move to...":
      Intent intent = new Intent(this, VaultActivity.class);
      intent.putExtra("moveItem", item.nameForPath());
      intent.putExtra("gkvPath", this.gkvPath);
      this.startActivity(intent);
      break;
    case "Download file":
      itemAdapter.downloadFile(item, new gkvItemAdapter.OnDownloadFile() {
        public void onSuccess(String filePath) {
          VaultActivity.this.saveToDownloads(filePath);
        }
      });
      break;
    case "Share file":
      itemAdapter.downloadFile(item, new gkvItemAdapter.OnDownloadFile() {
        public void onSuccess(String filePath) {
          VaultActivity.this.openFile(filePath, Intent.ACTION_SEND, "Share file");
        }
      });
      break;
    case "Share secure link":
      itemAdapter.shareLink(item);
      break;
    }
  }

  @Override
  public gkvItemAdapter getGkvItemAdapter() {
    return itemAdapter;
  }

  @Override
  public void onShowingFilePreview(String name) {
    this.showingPreviewName = name;
    // set up the toolbar with the file name and a back button
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(name);
      actionBar.setDisplayHomeAsUpEnabled(!(itemAdapter == null || itemAdapter.isRoot()));
    }
  }

}
