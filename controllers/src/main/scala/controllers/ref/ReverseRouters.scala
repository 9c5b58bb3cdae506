package controllers.ref

// The routes.ref reverse routers that controllers.routes builds; nothing calls a member of them.
class ReverseAssets
class ReverseWebJarAssets
class ReverseHistoryController
class ReverseSchemaBuilderController
class ReverseMainController
class ReverseUserController
class ReverseQueryController
class ReverseConnectionController
class ReverseInviteController
class ReverseChartController
class ReverseBackupController
