/*
 * Lists the kinds of API that @API.value can name; PrettyPrint, used by the example porter, is
 * declared apart from the rest.
 */
package cn.edu.belriza.apiminier.semantics.tag;

public enum APITag {
    PrettyPrint, 
	
    SocialInfo, Address, GetSearchContent, GetFollowingTopic, MyGroup, 
    History, GetFollowingQues, GetList, Follow, Like, 
    ShowExpress, BookList, Question, UserList, MyExercise, 
    FavouriteRoute, Order, Footprint, LoginInfo, GetFollowing, 
    FavoriteBrands, GetOrderList, Patient, WealthInfo, HealthRecord, 
    Price, GetFollower, ShowLogistics, Collection, FavoriteGoods, 
    FavoriteStores, Favourite, ShowList;
}
