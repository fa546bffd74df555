/*
 * Custom layout that shows the chat credit count kept in ChatContext and sells more credits.
 * Tapping the icon opens the exhausted dialog. Its buy button calls consumeProduct, which hands a
 * purchase listener to the in-app manager. When the purchase is consumed, the listener adds one
 * limit's worth of credits and runs the given callback. addCredits writes every nonzero change
 * back through saveState with the current time. Only one dialog is kept, in a static field shared
 * by all instances.
 */
package com.meltetro.commons.chat;

import app.dialog.DialogBuilder;
import app.dialog.NoOpDialogListener;

import app.core.Logger;

import app.purchase.DefaultPurchaseListener;
import app.purchase.PurchasesManager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import resources.Attrs;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import base.ChatContext;

public class CreditComponent extends RelativeLayout {
    public static String TAG = "CreditComponent";
    public ImageView icon;
    public TextView creditCount;
    /**
     * Shared by every instance; showExhaustedDialog dismisses the previous dialog before storing a
     * new one here.
     */
    public static AlertDialog dialog;

    public static String getLogTag() {
        return TAG;
    }

    public static void consumeCredit(Activity activity, Runnable runnable) {
        consumeProduct(activity, runnable);
    }

    private void refreshCount() {
        // A zero change redraws the count from ChatContext without saving.
        addCredits(0);
    }

    private Activity getActivity() {
        // The view must be created with an Activity context, or this cast fails.
        return (Activity) getContext();
    }

    private void refreshOnUiThread() {
        getActivity().runOnUiThread(this::refreshCount);
    }

    private void onIconClicked(View view) {
        // After a purchase, the count refresh is posted to the UI thread.
        showExhaustedDialog(getActivity(), this::refreshOnUiThread);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CreditComponent(Context context, AttributeSet attributeSet) {
        // Delegates with the component's default style attribute.
        this(context, attributeSet, Attrs.CREDIT_COMPONENT_STYLE);
    }

    /**
     * Registers a purchase listener that adds the bought credits once the product is consumed.
     */
    public static void consumeProduct(Activity activity, Runnable onError) {
        DefaultPurchaseListener myPurchaseListener = new DefaultPurchaseListener(activity) {
            @Override
            public String getProductId() {
                return ChatContext.getInstance().getCreditKey();
            }

            @Override
            public void onPurchaseConsumed(String productId, Date purchaseDate) {
                Logger.info(CreditComponent.getLogTag(), "Product consumed: " + productId);
                // With 2 credits left and a limit of 30, this saves 32 along with the current
                // time.
                int chatCredits = ChatContext.getInstance().getChatCredits();
                int creditAmount = ChatContext.getInstance().getLimit();
                ChatContext.getInstance().saveState(chatCredits + creditAmount, System.currentTimeMillis());
                // The callback is optional; null is skipped.
                if (onError != null)
                    onError.run();
            }

            @Override
            public void onPurchaseFailed(String message) {
                // A failed purchase is only logged, with no credits added and no callback run.
                Logger.info(CreditComponent.getLogTag(), "Product consume error: " + message);
            }
        };

        PurchasesManager.getInAppManager().refreshPurchases(myPurchaseListener);
    }

    public static void showExhaustedDialog(Activity activity, Runnable market) {
        Logger.info(TAG, "Cannot query chat, credits exhausted");
        DialogBuilder.dismissSafely(dialog);
        // The credit count and the limit fill the two placeholders of the exhausted message.
        int credits = ChatContext.getInstance().getChatCredits();
        DialogBuilder dialog = new DialogBuilder(activity);
        dialog.setTitleRes(Strings.EXHAUSTED_TITLE);
        dialog.setMessage(String.format(activity.getString(Strings.EXHAUSTED_MESSAGE), credits, ChatContext.getInstance().getLimit()));
        dialog.setNegativeTextRes(android.R.string.cancel);
        dialog.setPositiveTextRes(Strings.BUY_BUTTON);
        CreditComponent.dialog = dialog.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> args) {
                // Only the positive button starts the purchase flow; cancel does nothing further.
                CreditComponent.consumeCredit(activity, market);
            }
        });

        DialogBuilder.showSafely(CreditComponent.dialog);
    }

    public CreditComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CreditComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public final void initView() {
        inflate(getContext(), Layouts.CREDIT_COMPONENT, this);
        icon = findViewById(Ids.CREDIT_ICON);
        creditCount = findViewById(Ids.CREDIT_COUNT);
        icon.setOnClickListener(this::onIconClicked);
        creditCount.setText(String.valueOf(ChatContext.getInstance().getChatCredits()));
    }

    public void addCredits(int credits) {
        // addCredits(-1) with 5 credits saves and shows 4. addCredits(0) only shows 5.
        int total = ChatContext.getInstance().getChatCredits() + credits;
        if (credits != 0)
            ChatContext.getInstance().saveState(total, System.currentTimeMillis());
        creditCount.setText(String.valueOf(total));
    }
}
