package app.pos.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.appbar.AppBarLayout;
import java.io.FileInputStream;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import app.sync.ButtonStyle;
import app.sync.Category;
import app.sync.ClientLabel;
import app.sync.Device;
import app.sync.FiscalTextUtils;
import app.sync.IdLabel;
import app.sync.Organization;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOption;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

public class SaleFragment extends Fragment {

	/**
	 * This field is static, so it is shared by every instance of this fragment and survives
	 * recreation of the view.
	 */
	static ReceiptData settings;

	private SharedPreferences preferences;

	private LinearLayout clientSearchLayout, bottomLayout, actionLayout;
	private AutoCompleteTextView clientField, productField;
	private ListView itemList;
	private TextView amountText, discountText, cashLabel, orderInfoText;
	private ImageButton addClientButton;

	private ArrayList<TransactionResponse> cartItems;
	private ArrayList<IdLabel> barcodeList;
	private ArrayList<ProductOption> discountList;

	private ArrayList<Organization> clientList;
	private ArrayList<ClientLabel> clientLabels;
	private ArrayList<Device> enabledDevices;
	private ArrayList<ButtonStyle> buttonStyles;
	private ArrayList<PaymentMethod> paymentMethods;
	private ArrayList<Integer> itemIds;
	private ArrayAdapter clientAdapter;

	private EditText balanceField, codeInput, valueField, inputField;
	private Spinner optionSpinner, typeSpinner;
	private boolean closeAfterReturn, editMode;
	private int currentState;
	private String selectedCode;

	private g_2 paymentDialog, discountDialog, quantityDialog, observationDialog, clientDialog, cancelDialog,
			closeDialog, searchDialog, messageDialog, confirmDialog, optionsDialog;

	private ProgressOverlay errorHandler;
	private int selectedItemIndex;
	private int defaultPaymentId, defaultPaymentType;
	private BroadcastReceiver resultReceiver;

	@Override
	public View onCreateView( final LayoutInflater inflater, ViewGroup parent, Bundle instance ) {
		View view = inflater.inflate( R.layout.phone_layout_items, parent, false );

		requireActivity().getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
						View.SYSTEM_UI_FLAG_FULLSCREEN |  // hide status bar
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);

		// The screen stays on while this window is shown.
		requireActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		// The listener reapplies the immersive flags whenever the FULLSCREEN bit is cleared, such
		// as after a swipe reveals the bars. Keep its flag set identical to the one above, or the
		// screen returns in a different mode.
		final View decorView = requireActivity().getWindow().getDecorView();
		// Note that system bars will only be "visible" if none of the
		// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
		decorView.setOnSystemUiVisibilityChangeListener ( visibility -> { if( ( visibility & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0 ) decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  // hide nav bar
				View.SYSTEM_UI_FLAG_FULLSCREEN |   // hide status bar
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); });

		Toolbar toolbar = view.findViewById( R.id.toolbar );
		toolbar.H( 0, 0 );
		((AppCompatActivity)getActivity()).setSupportActionBar( toolbar );
		if( ((AppCompatActivity)getActivity()).getSupportActionBar() != null )
            ((AppCompatActivity)getActivity()).getSupportActionBar().s( false );

		preferences = requireActivity().getPreferences( Context.MODE_PRIVATE );

		settings = PosSession.getInstance( getActivity() ).getServer();

		buttonStyles = PosSession.getInstance( getActivity() ).getButtonStyles();
		paymentMethods = PosSession.getInstance( getActivity() ).getPaymentMethods();
		clientList = PosSession.getInstance( getActivity() ).getClients();
		clientLabels = PosSession.getInstance( getActivity() ).getClientLabels();
		enabledDevices = PosSession.getInstance( getActivity() ).getDevices( PosConstants.ActivationState.ENABLED.getCode() );

		// The session config is reloaded from XML when settings are missing or lack payment
		// settings, then read again. The code below assumes settings is set from here on.
		if( settings == null || settings.getCustomer() == null || settings.getCustomer().getPaymentSettings() == null ) {
			PosSession.getInstance( getActivity() ).loadXmlConfig();
			settings = PosSession.getInstance( getActivity() ).getServer();
		}

		if( settings != null && settings.getCustomer() != null ) {
			// The default payment is the first payment setting with position 0. If none has
			// position 0, defaultPaymentId and defaultPaymentType keep their initial 0.
			for( int t = 0; t < settings.getCustomer().getPaymentSettings().size(); t++ ) {
				if( settings.getCustomer().getPaymentSettings().get( t ).getPosition() == 0 ) {
					defaultPaymentId = settings.getCustomer().getPaymentSettings().get( t ).getPaymentId();
					defaultPaymentType = settings.getCustomer().getPaymentSettings().get( t ).getPaymentType();
					break;
				}
			}
		}

		// An unparsable colour string makes Color.parseColor throw. The exception is caught, so
		// the default backgrounds stay.
		final String color = settings.getMark();

		if( color != null && !color.isEmpty() ) {
			try {
				toolbar.setBackgroundColor( Color.parseColor( color ) );
				CoordinatorLayout mainLaout = view.findViewById( R.id.Main );
				mainLaout.setBackgroundColor( Color.parseColor( color ) );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		Bitmap logo = null;
		ImageView logoOrder = view.findViewById( R.id.orderListLogo );

		// The logo comes from the app's private files. If it is missing or unreadable, the error
		// is logged and the layout's default image stays.
		try {
			FileInputStream fis = getActivity().openFileInput( "logo-black.png" );
			logo = BitmapFactory.decodeStream( fis );
			fis.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		if( logo != null )
			logoOrder.setImageBitmap( logo );

		errorHandler = new ProgressOverlay( getActivity() );
		itemList = view.findViewById( R.id.lvItens );
		amountText = view.findViewById( R.id.tvTotal );
		cashLabel = view.findViewById( R.id.tvItems );
		discountText = view.findViewById( R.id.tvDiscount );
		actionLayout = view.findViewById( R.id.llOrderInfo );
		orderInfoText = view.findViewById( R.id.tvOrderInfo );

		// A configured size of 0 means the 14sp default. A value of 18, for example, gives 18sp.
		int fontSize = settings.getSequence() == 0 ? 14 : settings.getSequence();

		amountText.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		cashLabel.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		discountText.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		orderInfoText.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

		final TextView totalInfo = view.findViewById( R.id.tvTotalInfo );
		final TextView itemInfo = view.findViewById( R.id.tvItemsInfo );
		final TextView discountInfo = view.findViewById( R.id.tvDiscountInfo );

		totalInfo.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		itemInfo.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		discountInfo.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

		// This runs after the text sizes are applied, so the first totals display uses them.
		newOrderDisplay();

		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {
				// The index is stored before applySetting so the "LineSelected" action can act on
				// this row.
				selectedItemIndex = position;

				applySetting("LineSelected", 0, 0);
			}
		});

		itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {

				// Returning true consumes the long press, so the row's click listener does not
				// also fire.
				showObservationDialog( position );

				return true;
			}
		});

		clientSearchLayout = view.findViewById( R.id.llSearchClient );
		addClientButton = view.findViewById( R.id.btAddClient );

		// Without the "NewClient" setting the add button is hidden, and the icon changes below are
		// skipped.
		final boolean enabledClient = PaymentProcessor.getInstance( getActivity() ).hasSetting("NewClient");

		if( !enabledClient )
			addClientButton.setVisibility( View.GONE );

		// Client search is hidden only when all five flags are false. Any one of them shows it.
		final boolean clientSearchHidden = !settings.isFiscal() && !settings.isReprinted() && !settings.isDeleted() && !settings.isSent() && !settings.isClosed();

		if( !clientSearchHidden ) {
			clientSearchLayout.setVisibility( View.VISIBLE );

			clientField = view.findViewById( R.id.actvSearchClient );

			setupKeyboardMode( clientField );

			clientField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event ) {
					return handleKeyEvent( event );
				}
			});

			// The client field takes its size from getInstallments(), where 0 means 14sp.
			fontSize = settings.getInstallments() == 0 ? 14 : settings.getInstallments();

			clientField.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

			if( settings.getChange() != PosConstants.SearchMode.NONE.getCode() ) {
				// resultArray is indexed in step with clientLabels, and a match at index k selects
				// clientList.get(k). Both lists must have the same length and order.
				final String[] resultArray = new String[ clientLabels.size() ];

				if( (settings.getChange() == PosConstants.SearchMode.DROPDOWN_DESCRIPTION.getCode()) ||
						(settings.getChange() == PosConstants.SearchMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode()) ) {
					// The label variant is chosen in the order fiscal, sent, deleted, closed, then
					// default, and the first true flag wins. The lookup in the item click handler
					// uses the same order.
					if( settings.isFiscal() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[k] = clientLabels.get(k).getFiscalLabel();
					else if( settings.isSent() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getSentLabel();
					else if( settings.isDeleted() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getDeletedLabel();
					else if( settings.isClosed() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getClosedLabel();
					else
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getDefaultLabel();
				}

				clientField.addTextChangedListener( new TextWatcher() {
					@Override
					public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

					}

					@Override
					public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
						// Non-empty text with a selected customer shows the edit icon. Empty text,
						// or text typed while no customer is selected, drops the customer and
						// shows the plus icon.
						if( !charSequence.toString().isEmpty() && PaymentProcessor.getInstance( getActivity() ).getCustomer() != null ) {
							if (addClientButton != null && enabledClient)
								addClientButton.setImageResource(R.drawable.ic_edit_solid);
						}else {
							if (addClientButton != null && enabledClient)
								addClientButton.setImageResource(R.drawable.ic_plus_circle_solid);

							PaymentProcessor.getInstance( getActivity() ).setCustomer( null );
						}
					}

					@Override
					public void afterTextChanged( Editable editable ) {

					}
				});

				if (settings.getChange() == PosConstants.SearchMode.DROPDOWN_DESCRIPTION.getCode()) {
					clientAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item, R.id.text1, resultArray);
					clientField.setAdapter(clientAdapter);

					clientField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick( AdapterView<?> parent, View arg1, int position, long id ) {
							clearFocus();

							// Guards against a negative position before the item is read.
							if( position > -1 ) {
								String value = parent.getItemAtPosition( position ).toString();

								for(int k = 0; k < clientLabels.size(); k++ ) {
									// The first client whose label matches is taken, so duplicate
									// labels always resolve to the earliest client.
									if( value.equals( settings.isFiscal() ? clientLabels.get(k).getFiscalLabel() : settings.isSent() ? clientLabels.get(k).getSentLabel() : settings.isDeleted() ? clientLabels.get(k).getDeletedLabel() : settings.isClosed() ? clientLabels.get(k).getClosedLabel() : clientLabels.get(k).getDefaultLabel() ) ) {
										Organization client = clientList.get(k);

										if(client != null) {
											// The customer is saved before it becomes the current
											// one.
											PaymentProcessor.getInstance(getActivity()).saveCustomer( client, "" );
											PaymentProcessor.getInstance(getActivity()).setCustomer( client );

											if( addClientButton != null && enabledClient )
												addClientButton.setImageResource( R.drawable.ic_edit_solid );

											break;
										}
									}
								}
							}
						}
					});
				}
				else if (settings.getChange() == PosConstants.SearchMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode()) {
				}
				else if (settings.getChange() == PosConstants.SearchMode.SEARCH_DIALOG.getCode()) {
				}
			}

			if (addClientButton != null && enabledClient) {
				addClientButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						clearFocus();

						// A client can only be added while allocations exist. Otherwise the toast
						// depends on isReady(): ready shows the must-close error, not ready shows
						// the not-opened error.
						if (PosSession.getInstance(getActivity()).hasAllocations()) {
							applySetting("NewClient", 0, 0);
						} else {
							if (PosSession.getInstance(getActivity()).isReady())
								ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
							else
								ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
						}
					}
				});
			}
		}

		// itemIds is cleared before each selection, so addOrderItem always receives one id.
		itemIds = new ArrayList<Integer>();
		cartItems = PosSession.getInstance( getActivity() ).getTaxes();
		barcodeList = PosSession.getInstance( getActivity() ).getPayments();
		discountList = PosSession.getInstance( getActivity() ).getDiscounts();

		final ArrayList<Category> productGroups = PosSession.getInstance( getActivity() ).getProductGroups();
		// group stays 0 when no group name is set or none matches it, ignoring case.
		int group = 0;

		if( settings.getX() != null && !settings.getX().isEmpty() ) {
			for( int i = 0; i < productGroups.size(); i++ ) {
				if( productGroups.get( i ).getName().toUpperCase().equals( settings.getX().toUpperCase() ) ) {
					group = productGroups.get( i ).getId();
					break;
				}
			}
		}

		final ArrayList<TransactionResponse> taxesTmp = new ArrayList<TransactionResponse>();
		final ArrayList<IdLabel> paymentsTmp = new ArrayList<IdLabel>();
		final ArrayList<ProductOption> discountsTmp = new ArrayList<ProductOption>();

		// Only products in the chosen group are kept. Barcodes are added once per tag via
		// containsTag, and options once per payment mode via containsTaxRate.
		for( TransactionResponse p : cartItems ) {
			if( isDescendantCategory( p.getCardType(), group ) ) {
				taxesTmp.add( p );

				if( p.getReceipt() != null && !p.getReceipt().isEmpty() && !containsTag(p.getReceipt(), paymentsTmp ) )
					paymentsTmp.add( new IdLabel( p.getCode(), p.getReceipt() ) );

				if( !containsTaxRate( p.getPaymentMode(), discountsTmp ) )
					discountsTmp.add( new ProductOption( p.getCode(), p.getMessage(), p.getAuthorizationCode(), p.getAmount(), p.getPaymentMode() ) );
			}
		}

		// The filtered lists replace the session lists for the rest of this screen.
		cartItems = taxesTmp;
		barcodeList = paymentsTmp;
		discountList = discountsTmp;

		bottomLayout = view.findViewById( R.id.llSearchProduct );

		// Product search is shown if any of cancelled, printed or paid is set.
		final boolean productSearchHidden = !settings.isCancelled() && !settings.isPrinted() && !settings.isPaid();

		if( !productSearchHidden ) {
			bottomLayout.setVisibility( View.VISIBLE );

			productField = view.findViewById( R.id.actvSearchProduct );

			setupKeyboardMode( productField );

			productField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event ) {

					return handleKeyEvent( event );
				}
			});

			fontSize = settings.getSubtotal() == 0 ? 14 : settings.getSubtotal();

			productField.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

			if( settings.getNumber() != PosConstants.SearchDisplayMode.NONE.getCode() ) {
				final ArrayList<String> resultArray = new ArrayList<String>();

				if( (settings.getNumber() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()) ||
						(settings.getNumber() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode()) ) {
					if( settings.isCancelled() )
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getMessage() + " - " + String.format( "%." + PosSession.getInstance( getActivity() ).getSettingsLimit() + "f", cartItems.get(k).getAmount() ) + " R$" );
					else
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getAuthorizationCode() + " - " + String.format( "%." + PosSession.getInstance( getActivity() ).getSettingsLimit() + "f", cartItems.get(k).getAmount() ) + " R$" );
				}
				else if( (settings.getNumber() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode()) ||
						(settings.getNumber() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode()) ) {
					if( settings.isCancelled() )
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getMessage() );
					else
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getAuthorizationCode() );
				}

				if (settings.getNumber() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode() ||
						settings.getNumber() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()) {
					ArrayAdapter<?> adapter = new ArrayAdapter<Object>(getActivity(), R.layout.dropdown_item, R.id.text1, resultArray.toArray());
					productField.setAdapter(adapter);

					productField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick( AdapterView<?> parent, View arg1, int position, long id ) {
							clearFocus();

							// tokens[0] drops the " - price R$" suffix, so both description-only
							// and description-price entries compare by the label alone.
							String[] tokens = parent.getItemAtPosition( position ).toString().split( " - " );

							String value = tokens[0];

							// The field is emptied before the item is added.
							productField.setText( "" );

							for( int k = 0; k < discountList.size(); k++ ) {
								if( value.equals( settings.isCancelled() ? discountList.get(k).getMessage() : discountList.get(k).getAuthorizationCode() ) ) {
									itemIds.clear();

									itemIds.add( discountList.get(k).getCode() );

									addOrderItem( 0 );

									break;
								}
							}
						}
					});
				}
				else if (settings.getNumber() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode() ||
						settings.getNumber() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode()) {
				}
				else if (settings.getNumber() == PosConstants.SearchDisplayMode.SEARCH_DIALOG.getCode()) {
				}
			}

			// setOnKeyListener replaces the listener set above, so in paid mode handleKeyEvent is
			// no longer called for the product field.
			if( settings.isPaid() ) {
				productField.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey( View view, int keyCode, KeyEvent keyEvent ) {
						// 66 is KEYCODE_ENTER and 23 is KEYCODE_DPAD_CENTER. No action check is
						// made, so this runs on both key down and key up. The field is cleared
						// after the first run, so the second run sees empty text and does nothing.
						if( keyCode == 66 || keyCode == 23 ) {
							// Newlines are stripped and only digits kept. For example, "789 123\n"
							// becomes "789123", which must equal a trimmed barcode label exactly.
							String value = FiscalTextUtils.digitsOnly( productField.getText().toString().replace( "\n", "" ).trim() );

							if ( !value.isEmpty() ) {
								for( int k = 0; k < barcodeList.size(); k++ ) {
									if( barcodeList.get(k).getLabel() != null && !barcodeList.get(k).getLabel().isEmpty() && barcodeList.get(k).getLabel().trim().equals( value ) ) {
										itemIds.clear();

										itemIds.add( barcodeList.get(k).getId() );

										addOrderItem( 0 );

										productField.setText("");

										try {
											InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );

											inputManager.hideSoftInputFromWindow( productField.getWindowToken(), 0 );
										} catch ( Exception ex ) {
											ex.printStackTrace();
										}

										// Returning false leaves the key event to the default
										// handling.
										return false;
									}
								}

								// The toast shows the digits-only value that was searched. The
								// field is then cleared for the next scan.
								ViewUtils.showToast(getActivity(), String.format( getString( R.string.error_product_barcode_not_found ), value ), Toast.LENGTH_LONG);

								productField.setText("");
							}
						}

						return false;
					}
				});
			}
		}

		final AppBarLayout appBarLayout = view.findViewById( R.id.appBarLayout );

		// With both searches hidden, the app bar is removed. With one hidden, the toolbar's
		// minimum height drops to 40 pixels.
		if( clientSearchHidden && productSearchHidden )
			appBarLayout.setVisibility( View.GONE );
		else if( clientSearchHidden || productSearchHidden )
			toolbar.setMinimumHeight( 40 );


		buildButtons( view );

		// register receiver for KEY_DOWN broadcasts
		LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( resultReceiver, new IntentFilter( "KEY_DOWN" ) );

		// run window commands
		runWindowCommands( "MainWindow", "" );

		// The demo dialog appears when there are no sync settings or their status is 0.
		if( PosSession.getInstance( getActivity() ).getSyncSettings() == null || PosSession.getInstance( getActivity() ).getSyncSettings().getStatus() == 0 )
			showDemoModeDialog();

		return view;
	}

}
