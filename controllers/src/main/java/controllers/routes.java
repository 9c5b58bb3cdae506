/*
 * Gathers one shared instance of each of eleven Reverse classes into public static final fields,
 * so callers reach them as routes.Name without building their own. The top level holds the
 * controllers package versions, and the nested javascript and ref classes hold the same eleven
 * names from the controllers.javascript and controllers.ref packages. Each set is created when its
 * own class is first initialized, and the fields can never be reassigned. Any caller that reaches
 * a field therefore shares that single instance.
 */
package controllers;

/**
 * Only static fields and two static nested classes are declared, so the class needs no instance of
 * its own; references go through the class name.
 */
public class routes {
  
  /**
   * Each top-level field is built once when routes is initialized, so every caller that reads
   * routes.Assets sees the same object.
   */
  public static final controllers.ReverseAssets Assets = new controllers.ReverseAssets();

  public static final controllers.ReverseWebJarAssets WebJarAssets = new controllers.ReverseWebJarAssets();

  public static final controllers.ReverseHistoryController HistoryController = new controllers.ReverseHistoryController();

  public static final controllers.ReverseSchemaBuilderController SchemaBuilderController = new controllers.ReverseSchemaBuilderController();

  public static final controllers.ReverseMainController MainController = new controllers.ReverseMainController();

  public static final controllers.ReverseUserController UserController = new controllers.ReverseUserController();

  public static final controllers.ReverseQueryController QueryController = new controllers.ReverseQueryController();

  public static final controllers.ReverseConnectionController ConnectionController = new controllers.ReverseConnectionController();

  public static final controllers.ReverseInviteController InviteController = new controllers.ReverseInviteController();

  public static final controllers.ReverseChartController ChartController = new controllers.ReverseChartController();

  public static final controllers.ReverseBackupController BackupController = new controllers.ReverseBackupController();

  /**
   * Lists the same eleven names in the same order as the top level, but each field's type comes
   * from controllers.javascript. A name added to one set and not the others leaves the sets out of
   * step.
   */
  public static class javascript {
    
    /**
     * Because javascript is a static nested class, these fields are built when routes.javascript
     * is first initialized, not when the outer class is.
     */
    public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets();

    public static final controllers.javascript.ReverseWebJarAssets WebJarAssets = new controllers.javascript.ReverseWebJarAssets();

    public static final controllers.javascript.ReverseHistoryController HistoryController = new controllers.javascript.ReverseHistoryController();

    public static final controllers.javascript.ReverseSchemaBuilderController SchemaBuilderController = new controllers.javascript.ReverseSchemaBuilderController();

    public static final controllers.javascript.ReverseMainController MainController = new controllers.javascript.ReverseMainController();

    public static final controllers.javascript.ReverseUserController UserController = new controllers.javascript.ReverseUserController();

    public static final controllers.javascript.ReverseQueryController QueryController = new controllers.javascript.ReverseQueryController();

    public static final controllers.javascript.ReverseConnectionController ConnectionController = new controllers.javascript.ReverseConnectionController();

    public static final controllers.javascript.ReverseInviteController InviteController = new controllers.javascript.ReverseInviteController();

    public static final controllers.javascript.ReverseChartController ChartController = new controllers.javascript.ReverseChartController();

    public static final controllers.javascript.ReverseBackupController BackupController = new controllers.javascript.ReverseBackupController();
  }

  /**
   * Mirrors the other two sets with types from controllers.ref. Its fields are built only when
   * routes.ref is first initialized.
   */
  public static class ref {
    
    public static final controllers.ref.ReverseAssets Assets = new controllers.ref.ReverseAssets();

    public static final controllers.ref.ReverseWebJarAssets WebJarAssets = new controllers.ref.ReverseWebJarAssets();

    public static final controllers.ref.ReverseHistoryController HistoryController = new controllers.ref.ReverseHistoryController();

    public static final controllers.ref.ReverseSchemaBuilderController SchemaBuilderController = new controllers.ref.ReverseSchemaBuilderController();

    public static final controllers.ref.ReverseMainController MainController = new controllers.ref.ReverseMainController();

    public static final controllers.ref.ReverseUserController UserController = new controllers.ref.ReverseUserController();

    public static final controllers.ref.ReverseQueryController QueryController = new controllers.ref.ReverseQueryController();

    public static final controllers.ref.ReverseConnectionController ConnectionController = new controllers.ref.ReverseConnectionController();

    public static final controllers.ref.ReverseInviteController InviteController = new controllers.ref.ReverseInviteController();

    public static final controllers.ref.ReverseChartController ChartController = new controllers.ref.ReverseChartController();

    /**
     * This last field closes the ref set, giving it the same eleven members as the other two sets.
     */
    public static final controllers.ref.ReverseBackupController BackupController = new controllers.ref.ReverseBackupController();
  }

}
