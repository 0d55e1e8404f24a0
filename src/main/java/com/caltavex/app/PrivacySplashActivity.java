/*
 * Serves as the launch gate that decides whether to show the privacy text or go straight into the
 * app, based on a boolean read from the "PrivacyConfig" preferences. If the flag is set, it
 * handles the push-open intent, starts push setup, forwards to MainActivity and finishes. If not,
 * it builds a dimmed full-screen overlay in code, with a white rounded card holding scrollable
 * HTML text. Each anchor in that text becomes a PrivacyLinkSpan, and a "___SPACE___" marker
 * between the two choice links gets a PrivacyDisagreeSpan. Both spans receive this activity, and
 * taps on them reach them through LinkMovementMethod.
 */
package com.caltavex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltavex.app.push.PushInitializer;
import com.caltavex.app.push.PushNotificationOpenHandler;

import spans.PrivacyLinkSpan;
import spans.PrivacyDisagreeSpan;

public class PrivacySplashActivity extends Activity {
    
    /**
     * Passing 0 to overridePendingTransition means no animation resource, so the hand-off to
     * MainActivity shows no transition.
     */
    public static final int NO_ANIMATION = 0;

    /**
     * Opens the main activity with preserved arguments (data/action/extras) passed to the original intent.
     */
    public final void openMainActivity() {
        // Only data, action and extras are carried over from the launching intent. Its flags and
        // categories are not copied, so MainActivity starts with default launch flags.
        Intent mainIntent = new Intent(this, MainActivity.class);

        // A null launching intent is tolerated, and MainActivity then starts with no data, action
        // or extras.
        Intent originIntent = getIntent();

        if (originIntent != null) {
            mainIntent.setData(originIntent.getData());
            mainIntent.setAction(originIntent.getAction());
            Bundle args = originIntent.getExtras();
            if (args != null) {
                mainIntent.putExtras(args);
            }
        }

        // The calls run as start, then suppress animation, then finish. Removing this activity
        // afterwards means Back from MainActivity does not return here.
        startActivity(mainIntent);

        overridePendingTransition(NO_ANIMATION, NO_ANIMATION);

        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        // getActionBar returns null when the theme has no action bar, so hide is only called when
        // one exists.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        android.content.SharedPreferences prefs = getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install or cleared data always shows the
        // dialog.
        final boolean hasAgreed = prefs.getBoolean("has_agreed_privacy", false);
        
        // Push handling and push setup run only on this agreed path, before forwarding. The return
        // skips building the dialog.
        if (hasAgreed) {
            PushNotificationOpenHandler.handleIntent(this, getIntent());
            PushInitializer.initAfterPrivacy(this);
            openMainActivity();
            return;
        }

        // Density converts dp to pixels. At density 3.0, the 16dp radius becomes 48px and the 24dp
        // padding becomes 72px.
        float density = getResources().getDisplayMetrics().density;
        
        // #80000000 is ARGB black at alpha 0x80 (about 50%). It is set on both the window and the
        // root so the backdrop stays dimmed behind the card.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
        
        // 清除内容区域的内边距
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setPadding(0, 0, 0, 0);
        }

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#80000000"));

        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable dialogStyle = new GradientDrawable();
        dialogStyle.setColor(Color.WHITE);
        float radius = 16 * density;
        dialogStyle.setCornerRadius(radius);
        popupLayout.setBackground(dialogStyle);

        // The card fills the parent and is then shrunk by its margins. At density 2.0, that is
        // 64px on each side and 160px at the top and bottom.
        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        popupParams.gravity = Gravity.CENTER;
        
        // 四周均应用margin间隔
        int horizontalMargin = (int) (32 * density);
        int verticalMargin = (int) (80 * density);
        popupParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        popupLayout.setLayoutParams(popupParams);

        int padding = (int) (24 * density);
        popupLayout.setPadding(padding, padding, padding, padding);

        TextView contentText = new TextView(this);

        // The two choice links come first, with "___SPACE___" between them as a marker for the
        // disagree span. Their hrefs use an "action:" scheme and point to no web page.
        String privacyContent = 
            "如果您已充分理解并同意本政策的全部内容，请点击以下链接进行选择：<br><br>" +
            "<b><a href=\"action:agree\">[ 同意 ]</a></b>___SPACE___" +
            "<b><a href=\"action:disagree\">[ 不同意 ]</a></b><br><br>" +
            "<br>更新日期：2026年6月11日 &nbsp;|&nbsp; 生效日期：2026年6月11日<br><br>" +
            "欢迎您使用“脑纪”（以下简称“本产品”）。本产品由<strong>示例软件工作室</strong>（以下简称“我们”）开发并运营。我们非常重视您的隐私保护和个人信息安全。在您使用本产品前，请您务必仔细阅读并理解本《隐私政策》（以下简称“本政策”）。<br><br>" +
            "<b>1. 我们如何收集和使用您的个人信息</b><br>" +
            "我们会遵循正当、合法、必要的原则，出于以下目的收集和使用您在使用服务过程中主动提供或因使用服务而产生的个人信息：<br><br>" +
            "<b>1.1 账号注册与登录</b><br>当您注册或登录脑纪账号时，我们需要收集您的<b>手机号码</b>或<b>电子邮箱地址</b>，用于验证身份、创建账号及找回密码。<br><br>" +
            "<b>1.2 核心业务功能</b><br>为了提供知识点绘制、编辑、关联及同步服务，我们需要处理您输入的<b>文本内容、图片数据及节点结构数据</b>。这些数据将被加密存储于我们的云端服务器，以便您在不同设备间同步。<br><br>" +
            "<b>1.3 设备权限调用</b><br>为了提供特定功能，我们可能会申请以下系统权限。您可以随时在系统设置中取消授权，但这可能导致相关功能无法使用：<br>" +
            "• <b>存储权限 (READ_EXTERNAL_STORAGE / WRITE_EXTERNAL_STORAGE)</b>：用于保存思维导图图片到相册，或读取您上传的图片插入到节点中。<br>" +
            "• <b>相机权限 (CAMERA)</b>：用于拍摄照片直接插入到思维导图节点中。<br>" +
            "• <b>网络权限 (INTERNET)</b>：用于账号登录、数据云端同步及AI辅助生成功能。<br>" +
            "• <b>通知权限 (POST_NOTIFICATIONS，Android 13+)</b>：用于向您发送会员到期提醒与活动消息；您可在系统设置或 App「账户设置 → 通知设置」中关闭。<br><br>" +
            "<b>1.3.1 消息推送说明</b><br>在您同意本隐私政策后，我们可能通过各 Android 厂商推送通道（如<b>小米推送、OPPO 推送、vivo 推送、荣耀推送、华为推送</b>）或 <b>Apple 推送（APNs）</b>向您发送服务类通知（如会员到期前 2 天提醒）及您主动开启后的活动消息。我们会收集并上传<b>推送 Token（设备推送标识）</b>至我们的服务器，用于定向发送，不会用于无关营销。您可随时在 App 内关闭相应开关或拒绝系统通知权限。<br><br>" +
            "<b>1.4 设备信息的收集</b><br>在您明确同意本隐私政策后，为了保障软件与服务的安全运行、保证您设备的系统和当前App版本的适配度，我们及接入的第三方SDK会收集您的硬件设备信息（如 <b>Android ID</b>、IMEI、OAID、IMSI、MAC地址、应用列表等）。<b>收集目的</b>：用于安全风控、设备适配及统计分析；<b>收集方式</b>：App自动调用系统接口收集或SDK自动收集；<b>收集范围</b>：仅限上述维持应用基础功能所必需的字段。<br><br>" +
            "<b>1.5 自启动和关联启动说明</b><br>为了保障应用基础跨平台框架的稳定运行、支持离线脑图数据的本地安全存储及跨设备状态的及时同步，本应用在运行过程中可能会存在一定频率地通过系统机制触发<b>自启动或关联启动</b>的行为。这是实现脑图数据防丢失及功能稳定所必需的合理场景。我们承诺仅在您明确同意本《隐私政策》后，才会初始化相关引擎和基础服务。<br><br>" +
            "<b>2. 我们如何共享、转让、公开披露您的个人信息</b><br>我们不会向任何无关第三方共享您的个人信息，但在以下情况下除外：<br>" +
            "• <b>第三方SDK服务</b>：为了实现\"脑纪\"的各项功能，我们需要接入第三方SDK。在您同意隐私政策前，这些SDK不会收集您的任何信息。以下是我们接入的第三方SDK详情：<br>" +
            "  - <b>Capacitor SDK</b>（开发者：Ionic；使用目的：作为App的跨平台运行框架，负责原生系统与Web层之间的桥接通信；收集信息范围：设备标识符，如 Android ID、设备型号、操作系统版本）<br>" +
            "  - <b>小米推送 SDK（MiPush）</b>（开发者：北京小米移动软件有限公司；使用目的：在小米、红米、POCO 等设备上接收系统级消息通知；收集信息范围：设备推送 Token、设备型号等推送服务必需信息；SDK隐私政策：https://dev.mi.com/console/doc/detail?pId=1822）<br>" +
            "  - <b>OPPO 推送 SDK（HeyTap Push）</b>（开发者：广东欢太科技有限公司；使用目的：在 OPPO、一加、realme 等设备上接收系统级消息通知；收集信息范围：设备推送 Token、设备型号等；SDK隐私政策：https://open.oppomobile.com/new/developmentDoc/info?id=11228）<br>" +
            "  - <b>vivo 推送 SDK</b>（开发者：维沃移动通信有限公司；使用目的：在 vivo、iQOO 等设备上接收系统级消息通知；收集信息范围：设备推送 Token、设备型号等；SDK隐私政策：https://dev.vivo.com.cn/documentCenter/doc/652）<br>" +
            "  - <b>荣耀推送 SDK / 华为 HMS Push SDK</b>（使用目的：在荣耀、华为等设备上接收系统级消息通知；收集信息范围：设备推送 Token、设备型号等）<br>" +
            "  - <b>Apple 推送通知服务 (APNs)</b>（使用目的：在 iOS 设备上接收消息通知；收集信息范围：设备推送 Token）<br>" +
            "  - <b>微信OpenSDK Android</b>（开发者：深圳市腾讯计算机系统有限公司；使用目的：微信授权登录、分享及支付；收集信息范围：设备标识信息、网络状态信息等；SDK隐私政策：https://support.weixin.qq.com/cgi-bin/mmsupportacctnodeweb-bin/pages/RYiYJkLOrQwu0nb8）<br>" +
            "• <b>法律法规要求</b>：根据法律法规、司法机关或行政机关的强制性要求。<br><br>" +
            "<b>3. 数据存储与安全</b><br>我们在中华人民共和国境内收集和产生的个人信息，将存储在<b>中国境内</b>的服务器上。我们采用符合行业标准的加密技术（如SSL/TLS）来保护您的数据传输和存储安全。<br><br>" +
            "<b>4. 您的权利</b><br>根据相关法律法规，您拥有以下权利：<br>" +
            "• <b>访问与修正</b>：您可以在App内“设置-个人中心”查询或修改您的个人资料。<br>" +
            "• <b>删除账号</b>：您可以在App内“设置-账号安全-注销账号”申请注销。注销后，我们将停止为您提供服务并删除您的个人信息。<br>" +
            "• <b>通知设置</b>：您可在 App「账户设置 → 通知设置」中分别管理会员到期提醒与活动消息的接收偏好。<br><br>" +
            "<b>5. 未成年人保护特别条款</b><br>" +
            "我们非常重视对未成年人个人信息的保护。根据相关法律法规的规定，若您是18周岁以下的未成年人，在使用本服务前，应事先取得您家长或法定监护人（以下简称“监护人”）的书面同意。<br><br>" +
            "<b>5.1 儿童个人信息保护（针对14周岁以下用户）</b><br>" +
            "若您是14周岁以下的儿童，您应当告知您的监护人阅读本政策，特别是本章节。<b>只有在取得监护人对本政策的明确同意后，您方可使用我们的服务。</b><br><br>" +
            "<b>5.2 监护人特别说明</b><br>" +
            "若您是未成年人的监护人，请您关注您所监护的未成年人是否是在取得您的授权同意之后使用我们的服务。<br>" +
            "• 我们将儿童的个人信息作为“敏感个人信息”进行严格保护。<br>" +
            "• 如果您不同意本政策，请要求您监护的儿童立即停止使用本服务。<br>" +
            "• 如果您对您所监护的未成年人的个人信息有疑问，或认为我们无意中收集了儿童信息，请通过本政策底部的联系方式（contact@app.example）与我们联系，我们将进行核查并及时删除。<br><br>" +
            "<b>5.3 青少年模式</b><br>" +
            "为呵护未成年人健康成长，我们建议未成年人合理安排上网时间。我们保留根据法律法规要求，在未来版本中上线“防沉迷模式”或“青少年模式”的权利。<br><br>" +
            "<b>6. 联系我们</b><br>" +
            "如果您对本隐私政策有任何疑问、意见或建议，可以通过以下方式联系我们：<br>" +
            "• 公司名称：示例软件工作室<br>" +
            "• 主体备案：ICP备00000000号<br>" +
            "• 脑纪备案：ICP备00000000号-1<br>" +
            "• 联系邮箱：contact@app.example<br>" +
            "• 联系电话：400-000-0000<br>" +
            "• 官方网站：www.app.example<br><br>" +
            "本政策最终解释权归示例软件工作室所有<br><br>";

        // Html.fromHtml turns each <a> into a URLSpan. Copying the result into a builder makes its
        // spans editable.
        SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(privacyContent));
        
        URLSpan[] spans = sb.getSpans(0, sb.length(), URLSpan.class);
        
        // Each URLSpan is swapped for a PrivacyLinkSpan wrapping the original, plus a 1.2× size
        // span, over the same range and flags. The original is removed so the default URLSpan
        // click does not also fire.
        for (URLSpan span : spans) {
            int start = sb.getSpanStart(span);
            int end = sb.getSpanEnd(span);
            int flags = sb.getSpanFlags(span);

            sb.setSpan(new PrivacyLinkSpan(this, span), start, end, flags);
            sb.setSpan(new android.text.style.RelativeSizeSpan(1.2f), start, end, flags);
            sb.removeSpan(span);
        }

        String plainText = sb.toString();
        // Only the first marker is found. If it is missing, no disagree span is added. The marker
        // text itself stays in the display.
        int spaceIndex = plainText.indexOf("___SPACE___");
        if (spaceIndex != -1) {

            // 11 is the length of "___SPACE___" (3 + 5 + 3 characters). The exclusive flags keep
            // text inserted at either edge outside the span.
            sb.setSpan(new PrivacyDisagreeSpan(this), spaceIndex, spaceIndex + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        contentText.setText(sb);
        contentText.setTextSize(15);
        contentText.setTextColor(Color.parseColor("#333333"));
        contentText.setLineSpacing(0, 1.2f);
        // LinkMovementMethod routes taps to clickable spans and also lets the TextView scroll its
        // own text. Without it, neither the links nor the scrolling would work.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        
        // 启用垂直滚动条
        contentText.setVerticalScrollBarEnabled(true);
        
        // A height of 0 with weight 1 gives the text all height left in the card after padding.
        // Long content then scrolls inside the card rather than stretching it.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1.0f  // 占据弹窗剩余空间
        );
        // 16dp of space is kept between the text and the card's bottom padding.
        textParams.bottomMargin = (int) (16 * density);
        popupLayout.addView(contentText, textParams);

        rootLayout.addView(popupLayout);
        // The whole tree is built before setContentView, which replaces any earlier content of the
        // window.
        setContentView(rootLayout);
    }
    

}
