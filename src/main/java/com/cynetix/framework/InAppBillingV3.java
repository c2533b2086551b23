/*
 * Wraps an IabHelper so MainActivity can sell in-app products and hear every outcome through
 * onTransactionComplete and onInAppDetailsFetched. Callers register product ids with
 * addInAppProductId, then call init, which builds the three listeners and starts setup; a
 * successful setup sets mInitialized and queries the inventory, restoring earlier purchases.
 * fetchProductsInfo, getProductPrice and addInappBuyRequest only work after that setup has
 * succeeded, and they share mHelper, mInventory and the uniqueness table with the listeners. The
 * activity must forward onActivityResult and onDestroy here.
 */
package com.cynetix.framework;

import android.content.Intent;

import com.cynetix.framework.util.IabHelper;
import com.cynetix.framework.util.IabResult;
import com.cynetix.framework.util.Inventory;
import com.cynetix.framework.util.Purchase;
import com.welrimex.massageself.MainActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class InAppBillingV3
{
	/**
	 * Receives every transaction report and is the Activity that runOnUiThread posts to.
	 */
	private MainActivity mActivity;

	/**
	 * Set only by the setup callback, true on success and false on failure; the public entry
	 * points check it before using the helper.
	 */
	private boolean mInitialized;

	/**
	 * Ids sent to the detail query in fetchProductsInfo, so products added later are missing from
	 * the next fetch.
	 */
	private List<String> mProductIds;
	/**
	 * True keeps a product after purchase; false or an absent id makes it consumable, so an
	 * unregistered sku is consumed.
	 */
	private Hashtable<String, Boolean> mProductUniqueness;

	// The helper object
	private IabHelper mHelper;

	// Inventory of the purchased items and their details
	private Inventory mInventory;

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

	// Callback for when a purchase needs to be consumed
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;

	// Callback for when inventory fetch query is complete
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

	private String mKey;

	public InAppBillingV3(String base64PublicKey, final MainActivity activity)
	{
		mActivity = activity;
		mKey = base64PublicKey;

		mHelper = null;
		mInventory = null;
		mConsumeFinishedListener = null;
		mPurchaseFinishedListener = null;
		mGotInventoryListener = null;
		mInitialized = false;
		mProductIds = new LinkedList<String>();
		mProductUniqueness = new Hashtable<String, Boolean>();
	}

	/**
	 * Adding the same id twice leaves a duplicate in the list, and the latest uniqueness flag
	 * wins.
	 */
	public void addInAppProductId(String productId, boolean unique)
	{
		mProductIds.add(productId);
		mProductUniqueness.put(productId, unique);
	}

	/**
	 * True after the first successful inventory query, whether it came from setup or from
	 * fetchProductsInfo.
	 */
	public boolean hasProductsInfo()
	{
		return mInitialized && (mInventory != null);
	}

	public void init()
	{
		this.mHelper = new IabHelper(this.mActivity, this.mKey);
		mHelper.enableDebugLogging(true);

		// Callback for when a purchase is finished
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
		{
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				String productId = (purchase == null) ? "" : purchase.getSku();
				// A failed purchase reports Failed with the sku, or with an empty id when no
				// purchase came back.
				if (result.isFailure())
				{
					int code = result.getResponse();
					// cancellations by the user are not reported as failures
					if ((code == 1) || (code == IabHelper.IABHELPER_USER_CANCELLED))
					{
						return;
					}
					mActivity.onTransactionComplete(productId, MainActivity.TransactionState.Failed);
					return;
				}
				else
				{
					// Consumable purchases are reported only later, by mConsumeFinishedListener,
					// once the consume has finished.
					Boolean isUnique = mProductUniqueness.get(productId);
					if ((isUnique == null) || !isUnique.booleanValue())
					{
						// The item has been successfully purchased and should be consumed
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
					else
					{
						mActivity.onTransactionComplete(productId, MainActivity.TransactionState.Success);
					}
				}
			}
		};

		// Callback for when a purchase needs to be consumed
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
		{
			public void onConsumeFinished(Purchase purchase, IabResult result)
			{
				String productId = (purchase == null) ? "" : purchase.getSku();
				// The outcome of the consume alone decides between Success and Failed.
				mActivity.onTransactionComplete(productId, result.isSuccess() ? MainActivity.TransactionState.Success : MainActivity.TransactionState.Failed);
			}
		};

		// Callback for when inventory fetch query is complete
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
		{
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if (result.isFailure())
				{
					return;
				}

				mInventory = inventory;

				// Leftover purchases are split by uniqueness; for example, with A unique and B
				// consumable, A is reported Restored at once and B is reported only after it is
				// consumed.
				List<Purchase> purchased = mInventory.getAllPurchases();

				List<Purchase> consumablePurchases = new ArrayList<Purchase>();
				List<Purchase> uniquePurchases = new ArrayList<Purchase>();
				for (Purchase purchase : purchased)
				{
					Boolean isUnique = mProductUniqueness.get(purchase.getSku());
					if ((isUnique == null) || !isUnique.booleanValue())
					{
						// the item has not been consumed give it to the user and consume it
						consumablePurchases.add(purchase);
					}
					else
					{
						uniquePurchases.add(purchase);
					}
				}

				if (!uniquePurchases.isEmpty())
				{
					for (Purchase purchase : uniquePurchases)
					{
						mActivity.onTransactionComplete(purchase.getSku(), MainActivity.TransactionState.Restored);
					}
				}

				if (!consumablePurchases.isEmpty())
				{
					mHelper.consumeAsync(consumablePurchases, new IabHelper.OnConsumeMultiFinishedListener()
					{
						public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
						{
							int size = purchases.size();
							// Results line up with purchases by index; a consume that fails is
							// skipped without any report.
							for (int i = 0; i < size; ++i)
							{
								if (results.get(i).isSuccess())
								{
									Purchase purchase = purchases.get(i);
									mActivity.onTransactionComplete(purchase.getSku(), MainActivity.TransactionState.Restored);
								}
							}
						}
					});
				}
			}
		};

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (result.isFailure())
				{
					mInitialized = false;
					return;
				}

				mInitialized = true;

				// Runs only after setup succeeds, so that restoring previous purchases sees a
				// ready helper.
				mHelper.queryInventoryAsync(mGotInventoryListener);

			}
		});
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	/**
	 * Clearing mHelper makes the null checks in the other methods stop later calls.
	 */
	public void onDestroy()
	{
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * Gives the helper the result of the purchase screen it launched with RC_REQUEST.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper != null)
		{
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void fetchProductsInfo()
	{
		if (!mInitialized || (mHelper == null))
		{
			return;
		}

		// A request made while another helper operation is running is dropped with no callback.
		if (mHelper.isAsyncInProgress())
		{
			return;
		}

		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mHelper.queryInventoryAsync(true, mProductIds, new IabHelper.QueryInventoryFinishedListener()
				{
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
					{
						// A failed query keeps the previous inventory and does not notify the
						// activity.
						if (result.isSuccess())
						{
							mInventory = inventory;
							mActivity.onInAppDetailsFetched();
						}
					}
				});
			}
		});
	}

	public String getProductPrice(String productId)
	{
		// Returns null until the product's details have been fetched, so onInAppDetailsFetched is
		// the cue to ask for prices.
		if (!mInitialized || (mInventory == null) || !mInventory.hasDetails(productId))
		{
			return null;
		}

		return mInventory.getSkuDetails(productId).getPrice();
	}

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	public void addInappBuyRequest(final String productId)
	{
		// A busy helper drops the buy request without a report, whereas a helper that is not ready
		// reports NotReady.
		if ((mHelper != null) && mHelper.isAsyncInProgress())
		{
			return;
		}
		if (!mInitialized || (mHelper == null))
		{
			mActivity.onTransactionComplete(productId, MainActivity.TransactionState.NotReady);
			return;
		}

		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener);
			}
		});

	}
}
