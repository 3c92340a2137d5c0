/*
 * Turns one contact's ledger entries into text lines, either a full statement or a single-payment
 * receipt. It lays those lines out into 595 by 842 point PDF pages. The PDF bytes are written to a
 * cache file so PdfRenderer can draw a page at a time for preview. The same bytes are offered for
 * sharing. statement() chains the steps: lines, make, then preview.
 */
package com.dradezo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Documents {
  final FeatureScreens features;
  final MainActivity activity;

  Documents(FeatureScreens features) {
    this.features = features;
    this.activity = features.activity;
  }

  /**
   * A null targetPayment builds a statement of every entry for the contact dated on or before
   * reference. Otherwise the result is a receipt for that one payment.
   */
  static List<String> lines(JSONObject ledger, String contactId, String targetPayment, double reference) throws Exception {
    JSONObject contact = WireModel.find(ledger.getJSONArray("contacts"), contactId);
    WireModel.require(contact != null, "Unknown contact");
    String currency = ledger.optString("currencyCode", "AUD");
    List<String> output = new ArrayList<>(List.of(targetPayment == null ? "CONTACT STATEMENT" : "PAYMENT RECEIPT", WireModel.displayName(contact), "As of " + date(reference) + " · " + currency, "Recorded locally by the device owner.", ""));
    List<JSONObject> rows = new ArrayList<>();
    JSONArray all = ledger.getJSONArray("entries");
    for (int i = 0; i < all.length(); i++) {
      JSONObject entry = all.getJSONObject(i);
      if (entry.getString("contactID").equals(contactId) && entry.getDouble("date") <= reference && (targetPayment == null || entry.getString("id").equals(targetPayment))) rows.add(entry);
    }
    // A receipt needs exactly one matching row that is a non-voided payment. Any other case fails
    // with the message.
    if (targetPayment != null) WireModel.require(rows.size() == 1 && WireModel.kind(rows.get(0)).payment() && !rows.get(0).optBoolean("isVoided"), "This payment does not belong to this person or date");
    // Sorting by date ascending makes the running balance chronological.
    rows.sort(Comparator.comparingDouble(x -> x.optDouble("date")));
    long balance = 0;
    for (JSONObject row : rows) {
      // Balance is summed in cents as a long from WireModel.delta. Statements print it after every
      // row and again at the end.
      balance += WireModel.delta(row);
      output.add(date(row.getDouble("date")) + " · " + WireModel.kind(row).label + " · " + amount(row.getLong("cents"), currency));
      output.add(row.getString("note"));
      if (row.optBoolean("isVoided")) output.add("REMOVED · excluded from balance");
      if (WireModel.array(row, "changes").length() > 0) output.add("Corrected entry · latest details shown");
      if (WireModel.has(row, "method")) output.add("Manually recorded: " + row.getString("method") + " · Ref " + row.getString("id").substring(0, 8));
      if (targetPayment == null) output.add("Running balance: " + amount(balance, currency));
      output.add("");
    }
    if (targetPayment == null) output.add("Balance as of " + date(reference) + ": " + amount(balance, currency));
    output.addAll(List.of("", "Sales, payments paid and supplier returns increase the signed balance.", "Purchases, payments received and customer returns decrease it.", "Positive = owed to the recorder. Negative = recorder owes the contact.", "Return credits are not cash payments.", "PayID is a manual record, not verification of a transfer.", "Sharing does not mean the recipient agrees with the balance.", "No DradeZo account is needed to read this PDF."));
    return output;
  }

  /**
   * Adds the 978307200 offset and scales to milliseconds, then formats as "d MMM yyyy" in the
   * device locale.
   */
  static String date(double value){return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(Math.round((value+978307200d)*1000.0)));}
  /**
   * Cents are shown with two decimals: 12345 gives "AUD 123.45" and -50 gives "AUD -0.50" when the
   * currency is AUD.
   */
  static String amount(long cents,String currency){return currency+" "+BigDecimal.valueOf(cents,2);}  

  void statement(String contactId,String paymentId,double reference){features.work("Preparing PDF…",()->make(lines(activity.ledger(),contactId,paymentId,reference)),this::preview);}

  byte[] make(List<String> lines) throws Exception {
    PdfDocument document=new PdfDocument();TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);paint.setTextSize(11f);paint.setColor(Color.BLACK);PdfDocument.Page page=null;int pageNumber=0,y=0;
    // Each line is wrapped to 515 points, so the text at x=40 leaves a matching right margin. A
    // new page starts when the next 18-point row would pass 780. Text begins at y=78 below the
    // header, so rows fall at 78, 96, … 762, which is 39 rows per page. Math.max(1, …) makes a
    // blank line still use one row.
    for(String line:lines){StaticLayout layout=StaticLayout.Builder.obtain(line,0,line.length(),paint,515).setIncludePad(false).build();for(int row=0;row<Math.max(1,layout.getLineCount());row++){if(page==null||y+18>780){if(page!=null)document.finishPage(page);page=document.startPage(new PdfDocument.PageInfo.Builder(595,842,++pageNumber).create());Canvas c=page.getCanvas();Paint title=new Paint(Paint.ANTI_ALIAS_FLAG);title.setColor(0xff8328bf);title.setTypeface(Typeface.DEFAULT_BOLD);title.setTextSize(17f);c.drawText("DradeZo / Running Tabs & Receipts",40,42,title);title.setColor(Color.DKGRAY);title.setTextSize(9f);c.drawText("Page "+pageNumber,40,814,title);y=78;}
      // An empty line is drawn as "" without slicing the layout. Trailing spaces left at a wrap
      // point are stripped.
      String text=line.isEmpty()?"":line.substring(layout.getLineStart(row),layout.getLineEnd(row)).stripTrailing();page.getCanvas().drawText(text,40,y,paint);y+=18;}}
    // The last page is finished here because the loop finishes a page only when it opens the next
    // one.
    if(page!=null)document.finishPage(page);ByteArrayOutputStream result=new ByteArrayOutputStream();document.writeTo(result);document.close();return result.toByteArray();
  }

  /**
   * Always writes to the same preview.pdf, replacing the previous preview. PdfRenderer needs a
   * file descriptor rather than a byte array.
   */
  void preview(byte[] bytes){features.attempt(()->{File directory=new File(activity.getCacheDir(),"pdf-preview");directory.mkdirs();File file=new File(directory,"preview.pdf");try(FileOutputStream output=new FileOutputStream(file)){output.write(bytes);}showPage(file,bytes,0);return null;});}

  /**
   * Each page view reopens the file and renders it at twice the page size onto a white bitmap. The
   * previous and next buttons appear only where such a page exists.
   */
  void showPage(File file,byte[] bytes,int index){features.attempt(()->{features.page("Preview PDF");try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(descriptor)){try(PdfRenderer.Page pdfPage=renderer.openPage(index)){Bitmap bitmap=Bitmap.createBitmap(pdfPage.getWidth()*2,pdfPage.getHeight()*2,Bitmap.Config.ARGB_8888);bitmap.eraseColor(Color.WHITE);pdfPage.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);ImageView image=new ImageView(activity);image.setImageBitmap(bitmap);image.setAdjustViewBounds(true);activity.body.addView(image,new LinearLayout.LayoutParams(-1,-2));}features.info(activity.body,"Page "+(index+1)+" of "+renderer.getPageCount());if(index>0)activity.button(activity.body,"Previous page",()->showPage(file,bytes,index-1));if(index+1<renderer.getPageCount())activity.button(activity.body,"Next page",()->showPage(file,bytes,index+1));}
    // Sharing sends the original bytes, not the rendered bitmaps.
    features.info(activity.body,"Check the preview before sharing. Sharing does not record agreement.");activity.button(activity.body,"Share PDF",()->features.attempt(()->{features.shareBytes(bytes,"DradeZo-statement.pdf","application/pdf");return null;}));return null;});}
}
