/*
 * Shows the signed-in user's picture and name above a pull-to-refresh grid of service tiles, and
 * returns the chosen tile's position to the caller. onCreate builds the tiles in a fixed order,
 * gating most on permissions and the teacher role. Each tile carries its title resource as its
 * tag, and onClick maps that tag back to a grid position. Pulling down logs in again with the
 * stored credentials and, on success, replaces the shared user and redraws the header. The
 * activity listens to app events from onCreate until onDestroy.
 */
package org.lanvalix.mmct.parentapp.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.gyf.barlibrary.ImmersionBar;
import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.GlideCircleTransform;

public class MenuActivity extends AppCompatActivity implements View.OnClickListener, ParentApp.ParentAppListener {
  private ImageView ivHead;
  private TextView tvName;
  private GridLayout glService;
  private SwipeRefreshLayout mRefresh;

  /**
   * Current user, taken from ParentApp in onCreate and replaced after a successful refresh, so
   * fillInfo always reads the latest copy.
   */
  private Parent myself;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registered before any view work so session, relation and upgrade events reach this screen;
    // onDestroy removes it again.
    ParentApp.getInstance().addListener(this);

    setContentView(R.layout.activity_menu);

    ImmersionBar.with(this).init();

    LinearLayout ll_root = findViewById(R.id.ll_root);
    ivHead = findViewById(R.id.iv_head);
    tvName = findViewById(R.id.tv_name);
    glService = findViewById(R.id.gl_service);
    mRefresh = findViewById(R.id.refresh);
    TextView tvVersionName = findViewById(R.id.tv_version_name);
    tvVersionName.setText(getString(R.string.label_version) + CommonUtils.getAppVersionName(this));
    // 设置顶部下拉刷新小圆圈颜色
    mRefresh.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_bright, android.R.color.holo_blue_dark, android.R.color.holo_blue_bright);
    mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshUserInfo();
      }
    });
    findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // Must be read before the role background, fillInfo and the tile gating below, all of which
    // use it.
    myself = ParentApp.getInstance().getMyself();

    if (myself.getRole().equals(ParentApp.RoleType.student)) {
      ll_root.setBackgroundResource(R.drawable.bg_top_student);
    } else {
      ll_root.setBackgroundResource(R.drawable.bg_top);
    }
    fillInfo();
    // The order of these calls is the grid order, and onClick reports grid position, not array
    // index; e.g. a non-teacher with only parent_app gets tile 0 at position 0 and tile 5 at
    // position 1.
    addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[0], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[0]);
    if (isTeacherRole(myself)) {
      addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[3], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[3]);
    }
    if (myself.hasPermission("eattend") && isTeacherRole(myself)) {
      addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[4], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[4]);
    }
    if (myself.hasPermission("parent_app")) {
      addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[5], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[5]);
    }
    if (myself.hasPermission("campus_tv") && isTeacherRole(myself)) {
      addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[6], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[6]);
    }
    if (myself.hasPermission("msg_centre")){
      addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[7], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[7]);
    }
    // Staff attendance needs the permission and the teacher role, and is left out when the same
    // permission is also marked hidden.
    if (myself.hasPermission("staff_attend") && isTeacherRole(myself) && !myself.hasHiddenPermission("staff_attend")){
      addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[10], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[10]);
    }
    // Tiles 8 and 9 are added for every user, after all gated tiles.
    addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[8], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[8]);
    addServiceItem(Constants.TITLE_TAB_TEXT_RESOURCE_ARRAY[9], Constants.TITLE_TAB_ICON_RESOURCE_ARRAY[9]);
  }

  /**
   * Returns false for a null user instead of throwing; otherwise true only when the role equals
   * RoleType.teacher.
   */
  private boolean isTeacherRole(Parent parent) {
    if (parent == null)
      return false;
    return parent.getRole().equals(ParentApp.RoleType.teacher);
  }

  /**
   * Loads the thumbnail path into the header clipped to a circle, with the default head drawable
   * as placeholder, then sets the name; runs on create and after each successful refresh.
   */
  private void fillInfo() {
    // 非正式环境下头像改用 http 加载
    if (!TextUtils.isEmpty(myself.getThumbnailpath()) && !ParentApp.getInstance().isProductionEnvironment()) {
      // Rewrites the path on myself itself, so later calls to fillInfo see the http form too.
      myself.setThumbnailpath(myself.getThumbnailpath().replace("https://", "http://"));
    }
    Glide.with(this)
      .load(myself.getThumbnailpath())
      .bitmapTransform(new GlideCircleTransform(this))
      .placeholder(R.drawable.ic_head_defalut)
      .into(ivHead);
    tvName.setText(myself.getName());
  }

  /**
   * 刷新用户信息
   */
  private void refreshUserInfo() {
    // Both login callbacks turn the spinner off, so it stops whether the refresh succeeds or
    // fails.
    mRefresh.setRefreshing(true);
    String versionName = CommonUtils.getAppVersionName(this);
    // Repeats the login with the saved name, password and account type; an empty version name is
    // sent as "0".
    ParentApp.getPortalAdapter().login(myself.getLoginName(), myself.getPassword(), TextUtils.isEmpty(versionName) ? "0" : versionName, myself.isGoogleAccount(), new PortalAdapter.PortalCallback<Parent>() {
      @Override
      public void onSuccess(Parent user) {
        mRefresh.setRefreshing(false);
        // A null user leaves the old data and header unchanged.
        if (user != null) {
          // Copies the old password onto the new user before it replaces myself and the app-wide
          // user, so the next refresh can log in again.
          user.setPassword(myself.getPassword());
          myself = user;
          ParentApp.getInstance().setMyself(user);
          fillInfo();
        }
      }

      @Override
      public void onFailure(int code, String msg) {
        mRefresh.setRefreshing(false);
      }
    });
  }

  @Override
  public void onClick(View v) {
    // The tag is the title resource set in addServiceItem; the first child with a matching tag
    // decides the position returned with RESULT_OK.
    int title = (int) v.getTag();
    Intent data = new Intent();
    data.setPackage("com.pccw.hktedu.parentapp");
    for (int i = 0; i < glService.getChildCount(); i++) {
      int tag = (int) glService.getChildAt(i).getTag();
      if (tag == title) {
        data.putExtra("key.menu.selected.position", i);
        setResult(RESULT_OK, data);
        finish();
        break;
      }
    }
  }

  private void addServiceItem(int title, int image) {
    View itemView = getLayoutInflater().inflate(R.layout.item_menu_service, null);
    itemView.setTag(title);
    TextView tvServiceName = itemView.findViewById(R.id.tv_service_name);
    ImageView ivServiceIcon = itemView.findViewById(R.id.iv_service_icon);
    tvServiceName.setText(title);
    ivServiceIcon.setBackgroundResource(image);
    itemView.setOnClickListener(this);
    // Each tile spans one row and one column with weight 1 in both directions, so tiles share the
    // grid evenly; height is 90dp converted to pixels.
    GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1, 1f));
    params.height = CommonUtils.dp2px(this, 90);
    glService.addView(itemView, params);
  }


  @Override
  public void finish() {
    super.finish();
    // Overriding finish makes every close here, including the close button, failed renewal and a
    // selection, leave with the out_bottom animation.
    overridePendingTransition(0, R.anim.out_bottom);
  }

  @Override
  protected void onDestroy() {
    ParentApp.getInstance().removeListener(this);
    ImmersionBar.with(this).destroy();
    super.onDestroy();
  }

  @Override
  public void onRenewLoginSession(boolean success, boolean isAppResume) {
    // A failed renewal closes the menu with RESULT_CANCELED, so the caller receives no selection.
    if (!success) {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public void onNoRelation(Child child) {
    finish();
  }

  @Override
  public void onForceUpgradeCheck(boolean isForceUpgrade) {
    ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
  }
}
